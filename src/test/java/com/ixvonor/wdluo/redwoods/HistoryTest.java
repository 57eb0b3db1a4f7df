/*
 * Exercises the history screens against a real RedwoodsDataBase. FilterDataActivity lists the rows
 * of a day, week or month around a fixed reference time and drills down through hours to one
 * minute. ShowFilterDataActivity and ShowFilterDataChartsActivity load a time range on a
 * background thread, show it as a list or as column and line charts, and export it as CSV.
 * Readings are saved through the Bluetooth service for device 7, with one for device 99 to test
 * filtering. waitFor polls the main looper until a background load has posted its result.
 */
package com.ixvonor.wdluo.redwoods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    static final String NOW = "20240310120000";
    /**
     * All times below are millisecond offsets from this parsed reference.
     */
    static final long NOW_MS = DateTime.getDateTimeMillisecond(NOW, "yyyyMMddHHmmss");
    static final long MIN = 60 * 1000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

    CustomApplication app;
    RedwoodsDevice dev;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static cache, but each test has its own cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        app.mRedwoodsDataBase = new RedwoodsDataBase(app);
        dev = AppHost.selectDevice(app, 7L);
        // ListDisplay makes the all-data row open the list screen, and ChartsDisplay, set in one
        // test, opens the charts screen. ProductName is what the CSV export writes as the product
        // name, not the reading's own field.
        dev.mRedwoodsSetting.HistoryDisplayType = "ListDisplay";
        dev.mRedwoodsSetting.LanguageDisplayType = "EnglishDisplay";
        dev.mRedwoodsSetting.ProductName = "Probe";
    }

    /** Saves a reading the way a started measurement does (ms in, ms stored). */
    void save(long ms, double value, long meshAddr) {
        RedwoodsDataBase.RedwoodsData d = app.mRedwoodsDataBase.new RedwoodsData();
        d.userName = "alice";
        d.productName = "invalid";
        // The product ID is the mesh address as text, which is how readings of other devices are
        // kept out of device 7's lists.
        d.productID = String.valueOf(meshAddr);
        d.measureTime = ms;
        d.longitude = 113.25;
        d.latitude = 23.5;
        d.altitude = 12;
        d.value = value;
        app.mBluetoothLeService.saveDataLocal(d);
    }

    static Intent filter(String type, String dateAndTime) {
        return new Intent(RuntimeEnvironment.getApplication(), FilterDataActivity.class)
                .putExtra("FilterDataType", type).putExtra("DateAndTime", dateAndTime);
    }

    /**
     * Builds an intent for a list or chart screen covering start to end, given as stamps in the
     * same pattern that the screens pass among themselves.
     */
    static Intent range(Class<?> screen, long start, long end) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("FilterDataType", "MINUTE")
                .putExtra("StartDateTime", DateTime.getDateTimeString(start, "yyyyMMddHHmmss"))
                .putExtra("EndDateTime", DateTime.getDateTimeString(end, "yyyyMMddHHmmss"));
    }

    /** Clicks a row of a FilterDataActivity and returns the screen it asks for. */
    static Intent click(FilterDataActivity a, int position) {
        ListView list = (ListView) a.findViewById(R.id.filter_data_list);
        // A null view is enough, because the click outcome depends on the position alone.
        list.performItemClick(null, position, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    static String stamp(long ms) {
        return DateTime.getDateTimeString(ms, "yyyyMMddHHmmss");
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Loads finish on another thread that posts back to the main looper, so the looper is
        // idled while polling, for at most ten seconds before the final assertion fails.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void dayListKeepsHoursWithReadingsAndDrillsDownToOneMinute() {
        save(NOW_MS - 30 * MIN, 20, 7);
        save(NOW_MS - 5 * HOUR - 10 * MIN + 15000, 21, 7);
        save(NOW_MS - 2 * HOUR - 10 * MIN, 22, 99); // another device

        FilterDataActivity day = Robolectric.buildActivity(FilterDataActivity.class, filter("DAY", NOW)).setup().get();
        ListView list = (ListView) day.findViewById(R.id.filter_data_list);
        // The all-data row plus one row for each hour that holds readings of device 7: the
        // readings 30 minutes and about 5 hours 10 minutes back. Device 99's reading adds no row.
        assertEquals(3, list.getAdapter().getCount());

        // Row 2 is the hour five hours back, not the second hour back.
        Intent hourIntent = click(day, 2);
        assertEquals(FilterDataActivity.class.getName(), hourIntent.getComponent().getClassName());
        assertEquals("HOUR", hourIntent.getStringExtra("FilterDataType"));
        // An hour row is named by its end, so the reading 5 h 9 min 45 s back falls in the hour
        // ending 5 hours back.
        assertEquals(stamp(NOW_MS - 5 * HOUR), hourIntent.getStringExtra("DateAndTime"));

        FilterDataActivity hour = Robolectric.buildActivity(FilterDataActivity.class, hourIntent).setup().get();
        // The all-data row plus the one minute that holds that reading.
        assertEquals(2, ((ListView) hour.findViewById(R.id.filter_data_list)).getAdapter().getCount());
        Intent minute = click(hour, 1);
        assertEquals(ShowFilterDataActivity.class.getName(), minute.getComponent().getClassName());
        assertEquals(stamp(NOW_MS - 5 * HOUR - 9 * MIN), minute.getStringExtra("EndDateTime"));
        // A minute row opens the list screen for that minute, from 5 h 10 min back to 5 h 9 min
        // back, which holds the reading 15 s after its start.
        assertEquals(stamp(NOW_MS - 5 * HOUR - 10 * MIN), minute.getStringExtra("StartDateTime"));
    }

    @Test
    public void weekAndMonthRowsOpenDaysAndAllDataFollowsDisplayType() {
        FilterDataActivity week = Robolectric.buildActivity(FilterDataActivity.class, filter("WEEK", NOW)).setup().get();
        // Week rows do not depend on readings: the database is empty, yet there are the all-data
        // row plus seven day rows.
        assertEquals(8, ((ListView) week.findViewById(R.id.filter_data_list)).getAdapter().getCount());
        Intent dayIntent = click(week, 3);
        assertEquals("DAY", dayIntent.getStringExtra("FilterDataType"));
        // Row i names the day ending (i − 1) days before the reference, so week row 3 gives 2 days
        // back and month row 30 gives 29.
        assertEquals(stamp(NOW_MS - 2 * DAY), dayIntent.getStringExtra("DateAndTime"));

        Intent all = click(week, 0);
        assertEquals(ShowFilterDataActivity.class.getName(), all.getComponent().getClassName());
        // The all-data row covers the whole week, from seven days back to the reference; for a
        // month it is 30 days.
        assertEquals(stamp(NOW_MS - 7 * DAY), all.getStringExtra("StartDateTime"));
        assertEquals(NOW, all.getStringExtra("EndDateTime"));

        dev.mRedwoodsSetting.HistoryDisplayType = "ChartsDisplay";
        FilterDataActivity month = Robolectric.buildActivity(FilterDataActivity.class, filter("MONTH", NOW)).setup().get();
        assertEquals(stamp(NOW_MS - 29 * DAY), click(month, 30).getStringExtra("DateAndTime"));
        all = click(month, 0);
        assertEquals(ShowFilterDataChartsActivity.class.getName(), all.getComponent().getClassName());
        assertEquals(stamp(NOW_MS - 30 * DAY), all.getStringExtra("StartDateTime"));
    }

    @Test
    public void listShowsRowsDetailsAndExportsCsvThroughFileProvider() throws Exception {
        save(NOW_MS - 40 * MIN, 20.25, 7);
        save(NOW_MS - 20 * MIN, 21.5, 7);
        ShowFilterDataActivity a = Robolectric.buildActivity(ShowFilterDataActivity.class,
                range(ShowFilterDataActivity.class, NOW_MS - HOUR, NOW_MS)).setup().get();
        // The load dialog exists and has been dismissed once the background load has posted its
        // rows.
        waitFor(() -> a.mLoadDataDialog != null && !a.mLoadDataDialog.isShowing());

        ListView list = a.mCornerListView;
        // Row 0 is not a reading; rows 1 and 2 are the readings in time order.
        assertEquals(3, list.getAdapter().getCount());
        TextView value = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.measure_value);
        assertEquals("21.5", value.getText().toString());

        list.performItemClick(null, 1, 0);
        String details = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The detail dialog of row 1 shows its user, longitude, value and time in yyyy-MM-dd
        // HH:mm:ss.
        assertTrue(details, details.contains("alice") && details.contains("113.25") && details.contains("20.25")
                && details.contains(DateTime.getDateTimeString(NOW_MS - 40 * MIN, "yyyy-MM-dd HH:mm:ss")));

        a.findViewById(R.id.historyTitleBar).performClick();
        File csv = new File(a.getExternalCacheDir(), a.filename);
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // A header line plus one line for each reading. The CSV uses the setting's product name
        // and two decimals for latitude, altitude and value.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).endsWith("product name,user name,measure time,Measuring longitude,measuring latitude,altitude,measurements"));
        assertEquals("Probe,alice," + DateTime.getDateTimeString(NOW_MS - 20 * MIN, "yyyy-MM-dd HH:mm:ss")
                + ",113.25,23.50,12.00,21.50", lines.get(2));

        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/csv", view.getType());
        assertEquals("com.ixvonor.wdluo.redwoods.fileProvider", view.getData().getAuthority());
        // The file is offered through the app's FileProvider authority with read permission
        // granted, so an outside viewer can open the cache file.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(a.filename, view.getData().getLastPathSegment());
    }

    @Test
    public void emptyRangePromptsNoDataAndCloses() throws Exception {
        // The only reading lies two hours back, outside the last hour being shown.
        save(NOW_MS - 2 * HOUR, 20, 7);
        ShowFilterDataActivity a = Robolectric.buildActivity(ShowFilterDataActivity.class,
                range(ShowFilterDataActivity.class, NOW_MS - HOUR, NOW_MS)).setup().get();
        waitFor(() -> a.mLoadDataDialog != null && !a.mLoadDataDialog.isShowing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.no_data), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void chartsHoldOneColumnPer60ReadingsAndSelectionRedrawsLine() throws Exception {
        for (int i = 0; i < 90; i++) {
            // Ninety readings 10 s apart inside the last hour, with values 0 to 89.
            save(NOW_MS - HOUR + (i + 1) * 10000L, i, 7);
        }
        ShowFilterDataChartsActivity a = Robolectric.buildActivity(ShowFilterDataChartsActivity.class,
                range(ShowFilterDataChartsActivity.class, NOW_MS - HOUR, NOW_MS)).setup().get();
        waitFor(() -> a.mLoadDataDialog != null && !a.mLoadDataDialog.isShowing());

        ColumnChartView bottom = (ColumnChartView) a.findViewById(R.id.chart_bottom);
        LineChartView top = (LineChartView) a.findViewById(R.id.chart_top);
        List<Column> columns = bottom.getColumnChartData().getColumns();
        assertEquals(2, columns.size());
        // Each column averages up to 60 consecutive readings: (0 + … + 59) / 60 = 29.5 and (60 + …
        // + 89) / 30 = 74.5. The line chart starts out with the first column's 60 readings.
        assertEquals(29.5f, columns.get(0).getValues().get(0).getValue(), 1e-4);
        assertEquals(74.5f, columns.get(1).getValues().get(0).getValue(), 1e-4);
        assertEquals(60, top.getLineChartData().getLines().get(0).getValues().size());

        bottom.selectValue(new SelectedValue(1, 0, SelectedValue.SelectedValueType.COLUMN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<PointValue> line = top.getLineChartData().getLines().get(0).getValues();
        // Selecting column 1 redraws the line with that column's 30 readings, values 60 to 89.
        assertEquals(30, line.size());
        assertEquals(60f, line.get(0).getY(), 1e-4);
        assertEquals(89f, line.get(29).getY(), 1e-4);
    }

    @Test
    public void exportKeepsColumnsUnderCommaLocaleAndWithoutCsvViewer() throws Exception {
        save(NOW_MS - 20 * MIN, 21.5, 7);
        // With activity checking on, starting an intent that no activity resolves fails, as on a
        // phone with no CSV viewer, and the export must still write the file.
        shadowOf(app).checkActivities(true); // no app here views CSV files
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ShowFilterDataActivity a = Robolectric.buildActivity(ShowFilterDataActivity.class,
                    range(ShowFilterDataActivity.class, NOW_MS - HOUR, NOW_MS)).setup().get();
            waitFor(() -> a.mLoadDataDialog != null && !a.mLoadDataDialog.isShowing());
            a.findViewById(R.id.historyTitleBar).performClick();
            List<String> lines = Files.readAllLines(new File(a.getExternalCacheDir(), a.filename).toPath(), StandardCharsets.UTF_8);
            // The German locale's comma decimals must not reach the CSV, where they would shift
            // its columns.
            assertEquals("Probe,alice," + DateTime.getDateTimeString(NOW_MS - 20 * MIN, "yyyy-MM-dd HH:mm:ss")
                    + ",113.25,23.50,12.00,21.50", lines.get(1));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void chartsChangeOnlyOnUiThreadAndPauseCancelsTheLoad() throws Exception {
        save(NOW_MS - 30 * MIN, 20, 7);
        Semaphore query = new Semaphore(0); // each load's query waits for one permit
        app.mRedwoodsDataBase = new RedwoodsDataBase(app) {
            @Override
            public ArrayList<RedwoodsData> searchDataWithMeasureTime(long low, long high, long id) {
                query.acquireUninterruptibly();
                return super.searchDataWithMeasureTime(low, high, id);
            }
        };
        ActivityController<ShowFilterDataChartsActivity> c = Robolectric.buildActivity(ShowFilterDataChartsActivity.class,
                range(ShowFilterDataChartsActivity.class, NOW_MS - HOUR, NOW_MS)).setup();
        ShowFilterDataChartsActivity a = c.get();
        List<Thread> loads = new ArrayList<>();
        try {
            // The threads are held so they can be joined even if an assertion fails.
            loads.add(a.mLoadDataThread);
            waitFor(() -> a.mLoadDataDialog != null && a.mLoadDataDialog.isShowing());
            LineChartView top = (LineChartView) a.findViewById(R.id.chart_top);
            LineChartData before = top.getLineChartData();
            query.release();
            loads.get(0).join();
            // Joining first proves the background thread is done, so any later change can only
            // come from main-looper work.
            assertSame(before, top.getLineChartData()); // untouched until the UI thread runs
            waitFor(() -> !a.mLoadDataDialog.isShowing());
            assertEquals(1, top.getLineChartData().getLines().get(0).getValues().size());

            c.pause().resume(); // a fresh load, paused and destroyed while its dialog shows
            loads.add(a.mLoadDataThread);
            waitFor(() -> a.mLoadDataDialog.isShowing());
            // Destroying the screen while the dialog shows must dismiss the dialog before the
            // blocked query is released.
            c.pause().stop().destroy();
            assertFalse(a.mLoadDataDialog.isShowing());
            query.release();
            loads.get(1).join();
            shadowOf(Looper.getMainLooper()).idle();
            // After the late load ends and its posted work runs, no new dialog, such as a no-data
            // prompt, appears on the destroyed screen.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Extra permits free any query still blocked after a failed assertion, so every join
            // returns.
            query.release(2);
            for (Thread t : loads) {
                t.join();
            }
        }
    }

    @Test
    public void aSavedReadingIsFoundAndDeletedByItsOwnTimeInAnyLocale() {
        save(NOW_MS + 1500, 20, 7);
        Locale before = Locale.getDefault();
        // With an Arabic default locale, the search by millisecond bounds must still find the
        // reading saved 1.5 s after the reference.
        Locale.setDefault(new Locale("ar"));
        try {
            assertEquals(1, app.mRedwoodsDataBase.searchDataWithMeasureTime(NOW_MS, NOW_MS + 2000, 7).size());
        } finally {
            Locale.setDefault(before);
        }
        // Deletion is keyed by the exact millisecond measure time and leaves the database empty.
        app.mRedwoodsDataBase.delData(NOW_MS + 1500);
        assertTrue(app.mRedwoodsDataBase.searchAllData().isEmpty());
    }
}
