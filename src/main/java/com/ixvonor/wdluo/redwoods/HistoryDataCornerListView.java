/*
 * Gives a ListView rounded-corner press highlighting. On each touch-down it picks a selector
 * drawable by whether the touched row is first, last, both or neither, then lets ListView handle
 * the event as usual.
 */
package com.ixvonor.wdluo.redwoods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

public class HistoryDataCornerListView extends ListView {

    public HistoryDataCornerListView(Context context, AttributeSet attrs,
                                     int defStyle) {

        super(context, attrs, defStyle);

    }



    public HistoryDataCornerListView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }



    public HistoryDataCornerListView(Context context) {

        super(context);

    }

    @Override

    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            int x = (int) ev.getX();

            int y = (int) ev.getY();

            int itemnum = pointToPosition(x, y);

            // Touches between or outside rows keep the previous selector.
            if (itemnum == AdapterView.INVALID_POSITION)

                return super.onInterceptTouchEvent(ev);

            else {

                // A one-row list gets the fully rounded drawable, the first row the top-rounded
                // one, the last row the bottom-rounded one, and middle rows the center drawable.
                if (itemnum == 0) {

                    if (itemnum == (getAdapter().getCount() - 1))
                        setSelector(R.drawable.app_list_corner_round);

                    else

                        setSelector(R.drawable.list_corner_round_top);

                } else if (itemnum == (getAdapter().getCount() - 1))

                    setSelector(R.drawable.list_corner_round_bottom);

                else

                    setSelector(R.drawable.list_corner_round_center);

            }

        }

        // Every path returns ListView's own decision, so this override changes only the highlight,
        // never whether the list takes the touch.
        return super.onInterceptTouchEvent(ev);

    }

}
