/*
 * Robolectric tests that drive the settings screen of MainTableActivity through its preference
 * dialogs and check where each choice lands: the per-device preference file named after the mesh
 * address, the device's in-memory setting object, preference titles and summaries, the main
 * display and the help page. openSettings selects device 5 and opens the settings fragment before
 * every test. choose taps a preference, idles the main looper so the dialog appears, answers it
 * and idles again so change listeners run, so assertions must come after choose returns.
 */
package com.ixvonor.wdluo.redwoods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;

/** The settings page in MainTableActivity, saved per device and used by the screens (help too). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private CustomApplication app;
    private RedwoodsDevice device;
    private MainTableActivity main;
    private RedwoodsSettingsActivity settings;

    @Before
    public void openSettings() {
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        // Mesh address 5 is why the assertions read the preference file named "5"; the second
        // device in the history test uses 6 for the same reason.
        device = AppHost.selectDevice(app, 5L);
        main = Robolectric.buildActivity(MainTableActivity.class).setup().get();
        // Opening settings through the same menu item a user taps is what fills
        // main.mSettingsFragment; every preference lookup below goes through that fragment.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main_settings));
        settings = main.mSettingsFragment;
    }

    /** Taps a preference and answers its dialog as a user would: a list row, or text then OK. */
    private void choose(String key, Object answer) {
        settings.findPreference(key).performClick();
        // performClick only posts the dialog fragment; without this idle, findFragmentByTag below
        // would not find it yet.
        shadowOf(Looper.getMainLooper()).idle();
        // A null answer is for preferences that change on the click itself and open no dialog,
        // such as the EnableWarning toggle.
        if (answer == null) {
            return;
        }
        // This is the tag the support preference library gives the dialog fragment of a list or
        // text preference.
        DialogFragment dialogFragment = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        // An Integer is a row index in the list dialog; choose("UnitDisplay", 1) taps the second
        // row, which the tests expect to be ℉.
        if (answer instanceof Integer) {
            dialog.getListView().performItemClick(null, (Integer) answer, 0);
        } else {
            ((EditText) dialog.findViewById(android.R.id.edit)).setText((String) answer);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The second idle lets the dialog close and the change listeners save before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(String key) {
        return settings.findPreference(key).getTitle().toString();
    }

    @Test
    public void unitAndProductNameReachTheDeviceFileTheSettingAndTheMainScreen() throws Exception {
        // ℃ is the unit before any choice, so a later ℉ proves the change came from this test.
        assertEquals("℃", device.mRedwoodsSetting.UnitDisplay);
        choose("UnitDisplay", 1);
        choose("ProductName", "Lab 7");

        SharedPreferences deviceFile = app.getSharedPreferences("5", Context.MODE_PRIVATE);
        assertEquals("℉", deviceFile.getString("UnitDisplay", null));
        assertEquals("Lab 7", deviceFile.getString("ProductName", null));
        assertEquals("℉", device.mRedwoodsSetting.UnitDisplay);
        assertEquals("Lab 7", device.mRedwoodsSetting.ProductName);
        // The summary is checked as well, since it must follow the chosen entry rather than keep
        // the old one.
        assertEquals("℉", settings.findPreference("UnitDisplay").getSummary().toString());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main_display));
        assertEquals("Lab 7", MainDisplayFragment.mProductNameTextView.getText().toString());
        // Drawing once on a 400×400 offscreen bitmap makes the dial view take the current unit;
        // the field is then read by reflection with setAccessible, whatever its access.
        MainDisplayFragment.mDialPlateSurfaceView.plotMainDialPlate(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        Field unit = MainDisplayFragment.mDialPlateSurfaceView.getClass().getDeclaredField("unitString");
        unit.setAccessible(true);
        assertEquals("℉", unit.get(MainDisplayFragment.mDialPlateSurfaceView));
    }

    @Test
    public void choosingALanguageRetitlesTheSettingsAndPicksTheHelpPage() {
        // the system locale (English here) is taken while nothing is chosen
        assertEquals("EnglishDisplay", device.mRedwoodsSetting.LanguageDisplayType);
        // The English title before any choice is the baseline the Chinese titles are compared
        // against.
        assertEquals("Display", title("PCDisplaySetting"));

        choose("LanguageDisplayType", 0);
        assertEquals("ChineseDisplay", device.mRedwoodsSetting.LanguageDisplayType);
        // The first choice is checked in the app-wide "Language" file; the second one below is
        // checked in the device file "5".
        assertEquals("ChineseDisplay", app.getSharedPreferences("Language", Context.MODE_PRIVATE).getString("LanguageDisplayType", null));
        assertEquals("显示设置", title("PCDisplaySetting"));
        assertEquals("语言显示方式", title("LanguageDisplayType"));
        // The entry of another list preference is relabelled too, so the whole page is rebuilt in
        // the chosen language, not only its titles.
        assertEquals("列表显示", ((ListPreference) settings.findPreference("HistoryDisplayType")).getEntry().toString());
        assertEquals("file:///android_asset/help.html", helpPage());

        choose("LanguageDisplayType", 1);
        assertEquals("EnglishDisplay", app.getSharedPreferences("5", Context.MODE_PRIVATE).getString("LanguageDisplayType", null));
        assertEquals("Display", title("PCDisplaySetting"));
        assertEquals("Warning threshold", title("WarningValue"));
        assertEquals("file:///android_asset/help_us.html", helpPage());
    }

    /**
     * Selects the help menu, takes the intent the activity started, builds HelpActivity from it
     * with create() only and returns the last URL its WebView loaded; Chinese gives help.html,
     * English help_us.html.
     */
    private String helpPage() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        Intent intent = shadowOf(main).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).create().get();
        return shadowOf(help.helpWebView).getLastLoadedUrl();
    }

    @Test
    public void historyTypeAndWarningAreSavedForTheChosenDeviceOnly() {
        // A second cached device with address 6 lets the test prove that its file "6" stays empty
        // while device 5 is changed.
        RedwoodsDevice other = new RedwoodsDevice(app);
        other.meshAddr = 6L;
        app.mBluetoothLeService.CacheDevice(other);

        choose("HistoryDisplayType", 1);
        choose("WarningValue", "31.5");
        // EnableWarning starts false here and one click turns it on, which the assertTrue below
        // relies on.
        choose("EnableWarning", null);
        assertEquals("ChartsDisplay", device.mRedwoodsSetting.HistoryDisplayType);
        // The text "31.5" is parsed to the float 31.5f both in memory and in the file.
        assertEquals(31.5f, device.mRedwoodsSetting.WarningValue, 0f);
        assertTrue(device.mRedwoodsSetting.EnableWarning);
        assertEquals(31.5f, app.getSharedPreferences("5", Context.MODE_PRIVATE).getFloat("WarningValue", 0f), 0f);
        assertTrue(app.getSharedPreferences("6", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void aThresholdThatIsNoNumberKeepsTheLastOneAndLaterChangesAreSaved() {
        choose("WarningValue", "31.5");
        // An empty text is no number; WarningValue must stay 31.5, and the unit change right after
        // must still be saved.
        choose("WarningValue", "");
        choose("UnitDisplay", 1);
        assertEquals(31.5f, device.mRedwoodsSetting.WarningValue, 0f);
        assertEquals("℉", app.getSharedPreferences("5", Context.MODE_PRIVATE).getString("UnitDisplay", null));
    }

    @Test
    public void aSettingsPageRestoredWithoutADeviceOpens() {
        ActivityController<MainTableActivity> controller = Robolectric.buildActivity(MainTableActivity.class).setup();
        // With no selected device and no service, the recreated activity must open without a
        // settings fragment instead of failing.
        app.deviceIndex = -1;
        app.mBluetoothLeService = null;
        controller.recreate();
        assertNull(controller.get().mSettingsFragment);
        // The controller is taken down so the recreated activity does not outlive the test.
        controller.pause().stop().destroy();
    }
}
