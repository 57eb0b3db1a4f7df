/*
 * Drives DataCheckActivity, the editable calibration list, through editing, swiping and the
 * activity lifecycle. It checks what lands in the "DataCheckList" preferences, in the
 * application's sorted key list and checkpoint map, and in readings saved through
 * SplashScreen.saveData. Rows are reached as laid-out list children, so a fixed screen size is
 * configured, and the helpers idle the main looper before rows are read. The helpers act as a user
 * would: tap a pencil and fill the dialog, read a row's text, or drag a row sideways.
 */
package com.ixvonor.wdluo.redwoods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvonor.datasaving.RedwoodsDataBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The calibration table, stored in "DataCheckList" and applied to saved readings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DataCheckTest {
    private CustomApplication app;
    private RedwoodsDevice device;

    @Before
    public void setUp() {
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        // The readings saved below are later found under product ID "5", the same number as this
        // mesh address.
        device = AppHost.selectDevice(app, 5L);
    }

    private static ListView list(ActivityController<DataCheckActivity> controller) {
        ListView list = controller.get().findViewById(R.id.data_check_list);
        // Idling lets the adapter lay out its rows so that getChildAt returns them.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Taps the pencil of a row and fills in the dialog. */
    private static void edit(ListView list, int row, String original, String expected) {
        list.getChildAt(row).findViewById(R.id.edit_check_data).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.OriginalData)).setText(original);
        ((EditText) dialog.findViewById(R.id.ExpectedData)).setText(expected);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void addedCheckpointsAreStoredSortedAndCalibrateSavedReadings() {
        ActivityController<DataCheckActivity> controller = Robolectric.buildActivity(DataCheckActivity.class).setup();
        ListView list = list(controller);
        edit(list, 1, "20", "40");
        edit(list, 2, "10", "20");
        // modifying a row replaces its checkpoint
        String modified = text(list, 1, R.id.original_data);
        edit(list, 1, "30", "60");
        // The list holds two checkpoints plus two rows that are not checkpoints, so replacing a
        // row's checkpoint did not add a third.
        assertEquals(4, list.getAdapter().getCount());
        controller.get().onBackPressed();
        // Pausing is what writes the table to preferences.
        controller.pause();

        Map<String, ?> stored = app.getSharedPreferences("DataCheckList", Context.MODE_PRIVATE).getAll();
        assertEquals(2, stored.size());
        // Values are stored as two-decimal strings keyed by the two-decimal original, and the
        // replaced original is gone.
        assertEquals("60.00", stored.get("30.00"));
        assertTrue(!stored.containsKey(modified));
        assertEquals(30.0, app.mDataCheckKeys.get(1), 0);
        // Keys are kept sorted ascending, so the surviving original sits before 30.
        assertTrue(app.mDataCheckKeys.get(0) < 30.0);
        assertEquals(MainTableActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // SplashScreen.saveData stores what onData passes on: calibrated only with EnableVerify on
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).create().get();
        app.mRedwoodsDataBase = new RedwoodsDataBase(splash);
        // This first save goes in raw as 15, because EnableVerify is still off. The second save is
        // calibrated.
        splash.saveData("5,15.0,1,33,invalid");
        device.mRedwoodsSetting.EnableVerify = true;
        splash.saveData("5,15.0,1,33,invalid");
        List<RedwoodsDataBase.RedwoodsData> rows = app.mRedwoodsDataBase.searchDataWithProductID("5");
        assertEquals(2, rows.size());
        // Either surviving checkpoint lies, with 30→60, on the line expected = 2 × original, so
        // the calibrated 15 becomes 30 and the two rows sum to 15 + 30 = 45. Row order is not
        // fixed, so only the sum and one value are checked.
        assertEquals(45.0, rows.get(0).value + rows.get(1).value, 1e-9);
        assertTrue(rows.get(0).value == 30.0 || rows.get(1).value == 30.0);
    }

    @Test
    public void swipingARowAwayRemovesTheCheckpointAndARestartKeepsTheRest() throws Exception {
        app.mDataCheckHashMap.put(10.0, 20.0);
        app.mDataCheckHashMap.put(20.0, 40.0);
        ActivityController<DataCheckActivity> controller = Robolectric.buildActivity(DataCheckActivity.class).setup();
        ListView list = list(controller);
        String removed = text(list, 1, R.id.original_data);
        String kept = text(list, 2, R.id.original_data);

        // Row 0, the header, is not removed by a swipe. A drag of a fifth of the width is too
        // short to remove a row, and a drag of 0.8 of the width removes it.
        swipe(list, 0, 0.8f);
        assertEquals(4, list.getAdapter().getCount());
        swipe(list, 1, 0.2f);
        assertEquals(4, list.getAdapter().getCount());
        swipe(list, 1, 0.8f);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(kept, text(list, 1, R.id.original_data));
        controller.pause();
        // Only the kept checkpoint is written back on pause.
        assertEquals(1, app.getSharedPreferences("DataCheckList", Context.MODE_PRIVATE).getAll().size());

        // a fresh start reads the table back
        CustomApplication restarted = new CustomApplication();
        // Application.attach is not public, so it is called by reflection. This gives the new
        // application the same base context, and so the same preferences, before onCreate loads
        // the table from them.
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        attach.invoke(restarted, app.getBaseContext());
        restarted.onCreate();
        assertEquals(Arrays.asList(Double.valueOf(kept)), restarted.mDataCheckKeys);
        assertTrue(!restarted.mDataCheckHashMap.containsKey(Double.valueOf(removed)));
    }

    @Test
    public void editsReplaceTheirRowSkipTextThatIsNoNumberAndARecycledHeaderStaysEditable() {
        ActivityController<DataCheckActivity> controller = Robolectric.buildActivity(DataCheckActivity.class).setup();
        ListView list = list(controller);
        edit(list, 1, "1.234", "2");
        edit(list, 1, "5", "6");
        // Text that does not parse as a number ("." or "-") leaves the row unchanged, so the
        // single checkpoint stays 5→6, which had replaced 1.234→2.
        edit(list, 1, ".", "7");
        edit(list, 1, "8", "-");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("5.00", text(list, 1, R.id.original_data));
        assertEquals("6.00", text(list, 1, R.id.expected_data));

        ListAdapter adapter = list.getAdapter();
        // Passing the header view as convertView for row 1 checks that a recycled header is turned
        // back into a checkpoint row with its pencil visible.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.edit_check_data).getVisibility());
    }

    @Test
    public void aCommaLocaleStillStoresTheTable() {
        Locale locale = Locale.getDefault();
        // A German default locale writes decimals with a comma, yet the stored key and value must
        // still use a dot.
        Locale.setDefault(Locale.GERMANY);
        try {
            app.mDataCheckHashMap.put(1.5, 2.25);
            Robolectric.buildActivity(DataCheckActivity.class).setup().pause();
            assertEquals("2.25", app.getSharedPreferences("DataCheckList", Context.MODE_PRIVATE).getString("1.50", null));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void homeOrACallKeepsTheScreenAndBackReturnsToTheMainScreen() {
        ActivityController<DataCheckActivity> controller = Robolectric.buildActivity(DataCheckActivity.class).setup();
        // Pausing and stopping, as Home or an incoming call does, must neither finish the screen
        // nor start another.
        controller.pause().stop();
        assertTrue(!controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.restart().resume();
        controller.get().onBackPressed();
        controller.pause();
        Intent main = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainTableActivity.class.getName(), main.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes Android clear whatever sits above an existing main screen
        // instead of stacking a new one on top.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Drags a row sideways by the given share of the list's width and lets go. */
    private static void swipe(ListView list, int row, float share) {
        View child = list.getChildAt(row);
        int[] xy = new int[2];
        child.getLocationOnScreen(xy);
        float y = xy[1] + child.getHeight() / 2f;
        float x = xy[0] + 10;
        long down = SystemClock.uptimeMillis();
        // Starts 10 px in from the row's left edge at its vertical middle, moves in five equal
        // steps 100 ms apart and lifts at 600 ms, so the list sees a steady drag rather than a
        // jump.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 100, MotionEvent.ACTION_MOVE,
                    x + list.getWidth() * share * i / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, x + list.getWidth() * share, y, 0));
        // Lets work posted by the gesture run before the counts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
