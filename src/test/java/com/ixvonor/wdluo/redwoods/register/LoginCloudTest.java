/*
 * Robolectric tests that drive UserLoginActivity's form and CDeviceUtil against a
 * DeviceCloudServer on loopback, then inspect the server's in-memory accounts, devices and
 * readings. The static block fixes the cloud URL before any test touches CDeviceUtil, and
 * startCloud binds the server to that URL's port. Each test builds a fresh activity with the login
 * flag reset. App requests finish asynchronously, so checks go through waitFor, which sleeps and
 * drains the main looper until a condition holds. The server lives for the whole class, so each
 * test registers its own account.
 */
package com.ixvonor.wdluo.redwoods.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.ixvonor.datasaving.CDeviceUtil;
import com.ixvonor.datasaving.RedwoodsDataBase;
import com.ixvonor.wdluo.redwoods.MainTableActivity;
import com.ixvonor.wdluo.redwoods.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import cloudstub.DeviceCloudServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in and the cloud side of measuring, against the cloud stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LoginCloudTest {
    /**
     * Shared by all tests; accounts, sessions and readings stay in memory until stopCloud.
     */
    private static DeviceCloudServer cloud;
    private Activity activity;

    static {
        // CDeviceUtil reads the base once; the build may already have set it for the whole test JVM
        if (System.getProperty("redwoods.cloud.url") == null) {
            // A socket on port 0 asks the OS for a free loopback port. It is closed when the try
            // block ends, so the cloud server can bind that port later.
            try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
                System.setProperty("redwoods.cloud.url", "http://127.0.0.1:" + socket.getLocalPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @BeforeClass
    public static void startCloud() throws IOException {
        // The port is read back from the property, so the server listens where the app sends,
        // whether the build or the static block chose the URL.
        int port = URI.create(System.getProperty("redwoods.cloud.url")).getPort();
        cloud = new DeviceCloudServer(new InetSocketAddress("127.0.0.1", port));
        cloud.start();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    @Before
    public void openScreen() {
        // isLogin is static, so a value left by an earlier test would otherwise leak into this
        // one.
        CDeviceUtil.isLogin = false;
        activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
    }

    private void click(String account, String password, int button) {
        ((EditText) activity.findViewById(R.id.login_account)).setText(account);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        // Fields are filled before the click so the activity reads both values when handling it.
        activity.findViewById(button).performClick();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 400 rounds of 25 ms, about 10 s. The sleep lets background requests progress, and
        // idling runs their main-thread results such as toasts and activity starts.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks the condition again so a timeout fails the test instead of passing silently.
        assertTrue(condition.call());
    }

    private void waitForToast(final int text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Clearing the toast keeps a later wait from matching this same, already shown text.
        ShadowToast.reset();
    }

    @Test
    public void registerLoginThenStartedDeviceAndReadingReachTheCloud() throws Exception {
        click("alice", "secret", R.id.register_button);
        waitForToast(R.string.register_success);
        click("alice", "secret", R.id.login_button);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        // peekNextStartedActivity only looks; this call consumes the intent so it is not seen
        // again.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainTableActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(CDeviceUtil.isLogin);
        assertTrue(activity.isFinishing());
        assertEquals("alice", activity.getSharedPreferences("LoginUserInfo", Context.MODE_PRIVATE)
                .getString("account", ""));

        // the start image registers its device; a second start is answered with 14 (already there)
        CDeviceUtil.addNewDeviceToNet(257L);
        // The test expects product 257 to be stored under the key "5456257".
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cloud.devicesOf("alice").containsKey("5456257");
            }
        });
        CDeviceUtil.addNewDeviceToNet(257L);
        // The device map is unchanged by the repeat, so the log line on this tag is the only
        // visible sign that the answer came back.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowLog.getLogsForTag("VT@addNewDeviceThread").toString().contains("cond1");
            }
        });

        // a reading saved while started goes up with its measureTime in seconds
        RedwoodsDataBase.RedwoodsData reading = new RedwoodsDataBase(activity).new RedwoodsData();
        reading.productID = "257";
        reading.value = 25.5;
        reading.latitude = 31.25;
        reading.longitude = 121.5;
        reading.altitude = 4;
        reading.measureTime = System.currentTimeMillis() / 1000;
        CDeviceUtil.sendDataToNet(reading);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one reading means sendDataToNet posted once and nothing else was stored
                // for this device.
                return cloud.devicesOf("alice").get("5456257").size() == 1;
            }
        });
        Map<String, String> stored = cloud.devicesOf("alice").get("5456257").get(0);
        // measureTime is compared as text, while the other fields are parsed and compared within
        // 1e-9, so their exact formatting is left open here.
        assertEquals(String.valueOf(reading.measureTime), stored.get("measureTime"));
        assertEquals(25.5, Double.parseDouble(stored.get("value")), 1e-9);
        assertEquals(31.25, Double.parseDouble(stored.get("latitude")), 1e-9);
        assertEquals(121.5, Double.parseDouble(stored.get("longitude")), 1e-9);
        assertEquals(4, Double.parseDouble(stored.get("altitude")), 1e-9);
    }

    @Test
    public void refusedEmptyOrOfflineRequestsKeepTheScreen() throws Exception {
        click("bob", "right", R.id.register_button);
        waitForToast(R.string.register_success);
        // Reusing an account gives register_failed, and a wrong password gives login_failed;
        // neither may start the next screen.
        click("bob", "other", R.id.register_button);
        waitForToast(R.string.register_failed);
        click("bob", "wrong", R.id.login_button);
        waitForToast(R.string.login_failed);
        assertTrue(!CDeviceUtil.isLogin && !activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Snapshot of the server's request count; the empty-field and offline attempts below must
        // not raise it.
        int sent = cloud.requestCount();
        click("bob", "", R.id.login_button);
        // Checked without waiting, so the empty-field toast must appear synchronously during the
        // click.
        assertEquals(activity.getString(R.string.login_empty_field), ShadowToast.getTextOfLatestToast());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline; it shows a dialog
        // instead of sending.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click("bob", "right", R.id.login_button);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Gives any stray request 200 ms to reach the server before the count is compared.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, cloud.requestCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void readingsGoUpWithPlainDigitsInCommaAndArabicLocales() throws Exception {
        click("carol", "secret", R.id.register_button);
        waitForToast(R.string.register_success);
        click("carol", "secret", R.id.login_button);
        waitFor(() -> CDeviceUtil.isLogin);
        CDeviceUtil.addNewDeviceToNet(258L);
        waitFor(() -> cloud.devicesOf("carol").containsKey("5456258"));
        RedwoodsDataBase.RedwoodsData reading = new RedwoodsDataBase(activity).new RedwoodsData();
        reading.productID = "258";
        reading.value = 25.5;
        // A fixed value makes the stored text predictable: "1710072000".
        reading.measureTime = 1710072000L;
        Locale before = Locale.getDefault();
        // Locale.GERMANY formats decimals with a comma by default; both locales must still produce
        // plain digits with a dot.
        for (Locale locale : new Locale[]{Locale.GERMANY, new Locale("ar")}) {
            Locale.setDefault(locale);
            try {
                // Captured on each pass, so the wait needs a new reading rather than any reading.
                int sent = cloud.devicesOf("carol").get("5456258").size();
                CDeviceUtil.sendDataToNet(reading);
                waitFor(() -> cloud.devicesOf("carol").get("5456258").size() > sent);
            } finally {
                // Restored in finally so a failed wait does not leave other tests running under a
                // foreign default locale.
                Locale.setDefault(before);
            }
        }
        for (Map<String, String> stored : cloud.devicesOf("carol").get("5456258")) {
            // 25.5 must arrive with six decimals, "25.500000", for both readings, whatever the
            // default locale.
            assertEquals("25.500000", stored.get("value"));
            assertEquals("1710072000", stored.get("measureTime"));
        }
    }
}
