/*
 * Touch listener for a ListView that runs one swipe per gesture. ACTION_DOWN picks the row under
 * the finger and starts a VelocityTracker. ACTION_MOVE decides whether the gesture is a sideways
 * swipe and drags the row, and ACTION_UP or ACTION_CANCEL slides the row out or back, then calls
 * reset. A non-null mVelocityTracker marks a gesture on a dismissable row. mDismissing blocks new
 * gestures until a slide-out ends, and mPaused blocks them while the list is scrolled by touch.
 * onTouch returns true only while a swipe is being dragged, so taps and scrolls still reach the
 * list.
 */
package com.ixvonor.wdluo.redwoods;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a ListView row be swiped sideways off the list. A row dragged past half its width, or
 * flung fast enough, slides out and is handed to DismissCallbacks.onDismiss; any other row slides
 * back. Rows for which canDismiss is false don't move.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private boolean mPaused;
    private boolean mDismissing;
    private boolean mSwiping;
    private float mDownX;
    private float mDownY;
    private int mDownPosition = ListView.INVALID_POSITION;
    private View mDownView;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // The fling threshold is 16 times the system minimum, so only quick flicks count as a
        // fling.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // Duration of both the slide-back and the slide-out animations.
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    /**
     * A scroll listener that stops swipes while the list is being scrolled.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paused only while a finger scrolls the list. The other scroll states enable
                // swiping again.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mPaused || mDismissing) {
                    return false;
                }
                // Raw screen coordinates are used throughout, because they do not shift when the
                // row under the finger is translated.
                mDownView = childAt((int) event.getRawX(), (int) event.getRawY());
                if (mDownView != null) {
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    mDownPosition = mListView.getPositionForView(mDownView);
                    // A row that cannot be dismissed gets no tracker, so the MOVE and UP events
                    // that follow return at once.
                    if (mCallbacks.canDismiss(mDownPosition)) {
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(event);
                    } else {
                        mDownView = null;
                    }
                }
                // Returns false so the list still gets the down event and can treat it as a tap or
                // the start of a scroll.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker == null || mPaused) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float dx = event.getRawX() - mDownX;
                float dy = event.getRawY() - mDownY;
                // A swipe starts only past the touch slop and when the move is mostly sideways.
                // With a slop of 8 and dx of 20, a dy of 9 starts it (9 < 10) but a dy of 11 does
                // not.
                if (!mSwiping && Math.abs(dx) > mSlop && Math.abs(dy) < Math.abs(dx) / 2) {
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // the list must not take this gesture as a press or a scroll
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(dx);
                    // The row fades as it moves: at a quarter of the list width alpha is 0.5, and
                    // at half the width or more it is 0.
                    mDownView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(dx) / mListView.getWidth()));
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float deltaX = event.getRawX() - mDownX;
                float velocityX = mVelocityTracker.getXVelocity();
                float velocityY = mVelocityTracker.getYVelocity();
                boolean dismiss = false;
                // A drag past half the width dismisses at any speed. Otherwise a fling must be
                // fast enough, more horizontal than vertical and in the same direction as the
                // drag.
                if (Math.abs(deltaX) > mListView.getWidth() / 2) {
                    dismiss = true;
                } else if (Math.abs(velocityX) >= mMinFlingVelocity && Math.abs(velocityY) < Math.abs(velocityX)
                        && (velocityX < 0) == (deltaX < 0)) {
                    dismiss = true;
                }
                // Without a swipe, as after a tap, nothing moves even when dismiss is true.
                if (mSwiping && dismiss) {
                    // A positive deltaX slides the row off to the right.
                    slideOut(mDownView, mDownPosition, deltaX > 0);
                } else if (mSwiping) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                // State is reset at once, while mDismissing keeps new gestures out until the
                // slide-out ends.
                reset();
                return false;

            case MotionEvent.ACTION_CANCEL:
                if (mVelocityTracker == null) {
                    return false;
                }
                if (mSwiping) {
                    // A cancelled swipe always slides back, whatever its distance.
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                return false;
        }
        return false;
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }

    private void slideOut(final View row, final int position, boolean toRight) {
        mDismissing = true;
        row.animate().translationX(toRight ? mListView.getWidth() : -mListView.getWidth()).alpha(0)
                .setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clears the listener so that later animations on this view do not call
                        // onDismiss again.
                        row.animate().setListener(null);
                        // the row view is recycled for other items: put it back in place
                        row.setTranslationX(0);
                        row.setAlpha(1);
                        mDismissing = false;
                        // Passes a single position. The caller receives it in the reverse-sorted
                        // array form the callback declares.
                        mCallbacks.onDismiss(mListView, new int[]{position});
                    }
                });
    }

    /** The list's child under the given screen point, or null. */
    private View childAt(int rawX, int rawY) {
        int[] listXY = new int[2];
        mListView.getLocationOnScreen(listXY);
        // Converts to list coordinates because getHitRect reports each child's bounds in its
        // parent's, that is the list's, coordinates.
        int x = rawX - listXY[0];
        int y = rawY - listXY[1];
        Rect rect = new Rect();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }
}
