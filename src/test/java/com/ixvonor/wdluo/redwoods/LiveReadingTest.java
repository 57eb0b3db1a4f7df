/*
 * Drives the app end to end under Robolectric. BLE adverts are fed to the registered LE scan
 * callbacks, and the tests check what reaches the main screen's dial, the device list and chooser,
 * the warning colour, the local database and a local cloud stub. A last test checks that the scan
 * service stops its timers and thread. Each test starts from the splash screen with Bluetooth on
 * and fine location granted, and services are stopped after it. Results arrive through posted
 * work, so checks go through await, which resends an advert and idles the main looper until the
 * expected value shows.
 */
package com.ixvonor.wdluo.redwoods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvonor.datagraphics.DialPlateSurfaceView;
import com.ixvonor.datasaving.CDeviceUtil;
import com.ixvonor.datasaving.RedwoodsDataBase;
import com.ixvonor.wdluo.redwoods.register.UserLoginActivity;

import cloudstub.DeviceCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Adverts from the scan reach the main screen (device choice, warning) and, once started, the database. */
@RunWith(RobolectricTestRunner.class)
public class LiveReadingTest {
    /**
     * The tests expect the app to list these as "VTRW1 01" and "VTRW1 02", named after the last
     * address byte.
     */
    private static final String MAC_A = "AA:BB:00:00:01:01";
    private static final String MAC_B = "AA:BB:00:00:01:02";
    /**
     * Mesh address the tests expect for MAC_A. It is also the product id its rows are stored under
     * and the name of its settings preferences file; as a string it reads "257".
     */
    private static final long ID_A = 0x00000101L;
    private static final long ID_B = 0x00000102L;

    private CustomApplication app;
    /**
     * The shadow of this adapter holds the scan callbacks that advert() feeds.
     */
    private BluetoothAdapter adapter;

    @After
    public void stopServices() {
        AppHost.stopServices();
    }

    @Before
    public void startApp() {
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth and the location permission are set before the splash screen is built, so its
        // startup already sees them.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.serveBindings(app);
        // commit writes synchronously, so the flag is stored before the splash screen reads
        // preferences.
        app.getSharedPreferences("SHARE_APP_TAG_1", Context.MODE_PRIVATE).edit().putBoolean("FStart", false).commit();
        Robolectric.buildActivity(SplashScreen.class).setup();
        // Runs what the splash screen posted, so the app is up before each test body begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a 27-byte plain record with the kind in byte 3 and two 16-bit little-endian words in
     * bytes 4-5 and 6-7; all other bytes are zero and words over 0xFFFF are cut. The tests read
     * kind 0x07 words as tenths: frame(0x07, 261, 470) is expected to show 26.1 and 47.0.
     */
    private static byte[] frame(int kind, int lowWord, int highWord) {
        byte[] data = new byte[27];
        data[3] = (byte) kind;
        data[4] = (byte) lowWord;
        data[5] = (byte) (lowWord >> 8);
        data[6] = (byte) highWord;
        data[7] = (byte) (highWord >> 8);
        return data;
    }

    /**
     * The device name is set before delivery, and each LE scan callback registered at this moment
     * gets the record with RSSI -50. If no scan is registered, nothing happens.
     */
    private void advert(String mac, String name, byte[] record) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, record);
        }
    }

    /**
     * Polls up to 300 times, 20 ms apart (about 6 seconds), idling the main looper after each
     * sleep so posted work runs. The final assert fails the test if the condition never held.
     * Conditions that send an advert resend it on every poll.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * getDeclaredField searches only the object's own runtime class, so a field declared in a
     * superclass would throw NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Reads a Double field of the static dial view, which exists only once MainDisplayFragment has
     * created it.
     */
    private static double dial(String name) throws Exception {
        return (Double) field(MainDisplayFragment.mDialPlateSurfaceView, name);
    }

    /**
     * The comparison is exact, so the dial must hold the very double expected. Checked reflection
     * exceptions are wrapped so this can run inside a BooleanSupplier.
     */
    private static boolean dialShows(String name, double value) {
        try {
            return dial(name) == value;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void selectedDeviceReadingIsShownAndOtherDevicesAreNot() throws Exception {
        // The advert comes before the main page opens, so the list already holds MAC_A and the
        // page selects index 0.
        advert(MAC_A, "VTRW1", frame(0x07, 253, 456));
        MainTableActivity main = Robolectric.buildActivity(MainTableActivity.class).setup().get();
        assertEquals(0, app.deviceIndex);

        await(() -> {
            advert(MAC_A, "VTRW1", frame(0x07, 261, 470));
            return dialShows("currentValue", 26.1) && dialShows("currentHumidity", 47.0);
        });
        // Kind 0x05 carries the product name: the words hold 'R','W' and 'T','H' in little-endian
        // order, and byte 8 holds 7, which the page is expected to show as "RWTH 0007".
        byte[] product = frame(0x05, 'R' | 'W' << 8, 'T' | 'H' << 8);
        product[8] = 7;
        await(() -> {
            advert(MAC_A, "VTRW1", product);
            return "RWTH 0007".equals(MainDisplayFragment.mProductNameTextView.getText().toString());
        });

        // A reading from the unselected second device must leave the dial at 26.1. The sleep and
        // idle give that reading time to be handled before the check.
        advert(MAC_B, "VTRW1", frame(0x07, 300, 100));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(26.1, dial("currentValue"), 0);
        // The first device stays at index 0; the second is added at index 1 and holds the scan
        // service's last found device.
        assertEquals(ID_A, (long) app.mBluetoothLeService.GetAntilostDevice(0).meshAddr);
        assertEquals(2, app.mBluetoothLeService.GetAntilostDeviceCount());
        assertEquals(app.mCastBleService.mFoundDevice, app.mBluetoothLeService.GetAntilostDevice(1).mBleDevice);
    }

    @Test
    public void encryptedVtrw2AdvertIsDecoded() throws Exception {
        // VTRW2 plaintext: byte 1 is kind 0x07, bytes 2-3 hold 215 and bytes 4-5 hold 0x0258 =
        // 600, so the dial should show 21.5 and 60.0.
        byte[] plain = new byte[16];
        plain[1] = 0x07;
        plain[2] = (byte) 215;
        plain[4] = (byte) 0x58;
        plain[5] = 0x02;
        // One 16-byte block is encrypted with ECB and no padding under the app's key, then placed
        // at bytes 2-17 after a leading 0x11.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES.KEY, "AES"));
        byte[] record = new byte[27];
        record[0] = 0x11;
        System.arraycopy(cipher.doFinal(plain), 0, record, 2, 16);

        advert(MAC_A, "VTRW2", record);
        Robolectric.buildActivity(MainTableActivity.class).setup();
        await(() -> {
            advert(MAC_A, "VTRW2", record);
            return dialShows("currentValue", 21.5) && dialShows("currentHumidity", 60.0);
        });
        // The list entry is the advert name plus the last address byte.
        assertEquals("VTRW2 01", app.mCastBleService.deviceAddressList.get(0));
    }

    @Test
    public void choosingTheSecondDeviceShowsItsReadings() throws Exception {
        // Both devices are seen in order before the page opens, so the list holds them in that
        // order.
        advert(MAC_A, "VTRW1", frame(0x07, 200, 0));
        advert(MAC_B, "VTRW1", frame(0x07, 300, 0));
        assertEquals(java.util.Arrays.asList("VTRW1 01", "VTRW1 02"), app.mCastBleService.deviceAddressList);
        MainTableActivity main = Robolectric.buildActivity(MainTableActivity.class).setup().get();

        // Opens the chooser dialog from the menu and clicks its second row, which should set
        // deviceIndex to 1.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_choose_device));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.deviceIndex);

        // A MAC_A reading of 21.0 is sent as well, so seeing 31.0 on the dial shows that only the
        // chosen device is displayed.
        advert(MAC_A, "VTRW1", frame(0x07, 210, 0));
        await(() -> {
            advert(MAC_B, "VTRW1", frame(0x07, 310, 0));
            return dialShows("currentValue", 31.0);
        });
    }

    /**
     * Registers the account and then logs in with it. The 500 ms pause separates the two clicks,
     * and await waits until the app's login flag is set.
     */
    private static void signIn(String account) throws Exception {
        android.app.Activity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.register_button).performClick();
        Thread.sleep(500);
        login.findViewById(R.id.login_button).performClick();
        await(() -> CDeviceUtil.isLogin);
    }

    @Test
    public void startedMeasurementIsSavedWithThePositionUploadedAndStopNoticeClearsTheDial() throws Exception {
        // The stub listens on loopback at the port of the redwoods.cloud.url system property. If
        // that property is unset, URI.create receives null and throws.
        DeviceCloudServer cloud = new DeviceCloudServer(new InetSocketAddress("127.0.0.1",
                URI.create(System.getProperty("redwoods.cloud.url")).getPort()));
        cloud.start();
        signIn("reader");
        // A GPS fix is simulated before measuring, so the stored row and the upload should carry
        // 22.5, 113.9 and altitude 35.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(22.5);
        location.setLongitude(113.9);
        location.setAltitude(35);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        advert(MAC_A, "VTRW1", frame(0x07, 250, 0));
        Robolectric.buildActivity(MainTableActivity.class).setup();
        // The start button sits in the dial view's root view. Clicking it should mark the selected
        // device as started.
        MainDisplayFragment.mDialPlateSurfaceView.getRootView().findViewById(R.id.imageView_start).performClick();
        assertTrue(app.mBluetoothLeService.GetAntilostDevice(0).m_bIsStarted);

        // Readings sent after the start are 26.0 and then 27.0, and either may be the first stored
        // row, hence the either/or check below.
        advert(MAC_A, "VTRW1", frame(0x07, 260, 0));
        Thread.sleep(100);
        await(() -> {
            advert(MAC_A, "VTRW1", frame(0x07, 270, 0));
            return !app.mRedwoodsDataBase.searchDataWithProductID("" + ID_A).isEmpty();
        });
        List<RedwoodsDataBase.RedwoodsData> rows = app.mRedwoodsDataBase.searchDataWithProductID("" + ID_A);
        RedwoodsDataBase.RedwoodsData row = rows.get(0);
        assertTrue(row.value == 26.0 || row.value == 27.0);
        assertEquals(22.5, row.latitude, 1e-9);
        assertEquals(113.9, row.longitude, 1e-9);
        assertEquals(35, row.altitude, 1e-9);
        assertTrue(Math.abs(row.measureTime - System.currentTimeMillis()) < 10000);
        // Uploads are keyed by "5456" plus the product id, here "5456257".
        await(() -> !cloud.devicesOf("reader").getOrDefault("5456" + ID_A, new ArrayList<>()).isEmpty());
        Map<String, String> uploaded = cloud.devicesOf("reader").get("5456" + ID_A).get(0);
        // The uploaded time is in seconds, so it is compared with the row's milliseconds divided
        // by 1000, with one second of slack.
        assertEquals(row.measureTime / 1000, Long.parseLong(uploaded.get("measureTime")), 1);
        assertEquals(22.5, Double.parseDouble(uploaded.get("latitude")), 1e-6);
        cloud.stop();

        // the device goes quiet: after the stop tick, any other advert brings the stop notice
        await(() -> {
            advert("AA:BB:00:00:09:09", "Other", new byte[27]);
            return "一 一".equals(fieldText("invalidValue"));
        });

        // the user stops the measurement again: no more reports or uploads
        MainDisplayFragment.mDialPlateSurfaceView.getRootView().findViewById(R.id.imageView_start).performClick();
        // The default is true, so a missing key also fails. After the second click the stored
        // value must be false.
        assertFalse(app.getSharedPreferences("sharedPreferencesT", Context.MODE_PRIVATE).getBoolean("BIsStarted", true));
    }

    /**
     * String counterpart of dial(), for text fields of the dial view.
     */
    private static String fieldText(String name) {
        try {
            return (String) field(MainDisplayFragment.mDialPlateSurfaceView, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void dialValueTurnsRedAboveTheWarningThreshold() throws Exception {
        // Warning settings go in the preferences file named after the product id ("257"): warning
        // on, threshold 24.
        app.getSharedPreferences("" + ID_A, Context.MODE_PRIVATE).edit()
                .putBoolean("EnableWarning", true).putFloat("WarningValue", 24f).commit();
        advert(MAC_A, "VTRW1", frame(0x07, 250, 0));
        Robolectric.buildActivity(MainTableActivity.class).setup();
        // Kept so the threshold can later be changed on this device's setting object.
        RedwoodsDevice device = app.mBluetoothLeService.GetAntilostDevice(0);
        await(() -> {
            advert(MAC_A, "VTRW1", frame(0x07, 251, 0));
            return dialShows("currentValue", 25.1);
        });

        DialPlateSurfaceView dialView = MainDisplayFragment.mDialPlateSurfaceView;
        // Plotting onto an off-screen 400x400 bitmap sets the style's value text colour for the
        // current reading; 25.1 is above 24, so red is expected.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        dialView.plotMainDialPlate(canvas);
        assertEquals(Color.RED, field(field(dialView, "mDialPlateStyle"), "valueTextColor"));
        // With 25.1 below the new threshold of 30, the next plot must switch the colour back to
        // white.
        device.mRedwoodsSetting.WarningValue = 30;
        dialView.plotMainDialPlate(canvas);
        assertEquals(Color.WHITE, field(field(dialView, "mDialPlateStyle"), "valueTextColor"));
    }

    @Test
    public void mainPageShownBeforeAnyDeviceIsSeenKeepsRunning() {
        // No advert was sent, so deviceIndex stays -1. Making the fragment visible must not throw
        // when no device is selected.
        MainTableActivity main = Robolectric.buildActivity(MainTableActivity.class).setup().get();
        assertEquals(-1, app.deviceIndex);
        main.mMainDisplayFragment.setUserVisibleHint(true);
    }

    @Test
    public void destroyedScanServiceStopsItsTimersAndWorkerThread() throws Exception {
        // create and then onBind start the service's work; destroy must end it.
        ServiceController<BleScanService> controller = Robolectric.buildService(BleScanService.class).create();
        BleScanService service = controller.get();
        service.onBind(new Intent());
        controller.destroy();
        // The timeout means a thread that keeps running fails the assert instead of hanging the
        // test.
        service.handlerThread.join(5000);
        assertFalse(service.handlerThread.isAlive());
        // Timer.schedule throws IllegalStateException once its timer has been cancelled, so
        // scheduling on each named timer shows it was stopped.
        for (String timer : new String[]{"dataTimer", "stopTimer"}) {
            assertThrows(IllegalStateException.class, () -> ((Timer) field(service, timer)).schedule(new TimerTask() {
                public void run() {
                }
            }, 0));
        }
    }
}
