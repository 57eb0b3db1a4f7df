/*
 * Drives SplashScreen under Robolectric through its start-up gate: the one-time consent dialog,
 * then the GPS, location-permission and Bluetooth checks, asserting each time whether the
 * Bluetooth services got bound and whether login was reached. setUp makes every check pass by
 * default and wires AppHost so that bindService returns real service binders. Each test then turns
 * one check off. notFirstStart skips the consent dialog in the tests that are not about it, and
 * the After hook destroys the services that AppHost created.
 */
package com.ixvonor.wdluo.redwoods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.ixvonor.wdluo.redwoods.register.UserLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Consent, then the GPS, permission and Bluetooth checks before the services and login. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private CustomApplication app;
    private BluetoothAdapter adapter;

    @After
    public void stopServices() {
        AppHost.stopServices();
    }

    @Before
    public void setUp() {
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Without these served bindings, bindService under Robolectric would not deliver the two
        // service binders, and the binding counts of 2 asserted below depend on them.
        AppHost.serveBindings(app);
    }

    private void notFirstStart() {
        // FStart false in this preferences file is what the consent step itself writes after
        // agreement (see the first test), so SplashScreen goes straight to the checks. Commit
        // makes the value visible before the activity is built.
        app.getSharedPreferences("SHARE_APP_TAG_1", Context.MODE_PRIVATE).edit().putBoolean("FStart", false).commit();
    }

    @Test
    public void firstStartAsksConsentThatCannotBeCancelledAndAgreeGoesOn() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(splash.getString(R.string.select), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Before consent, no service is bound yet.
        assertNull(app.mCastBleService);

        // The agree action sits on the negative button slot. Clicking it stores FStart false, and
        // once the queued main-looper work runs, the services and the database exist.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("SHARE_APP_TAG_1", Context.MODE_PRIVATE).getBoolean("FStart", true));
        assertNotNull(app.mBluetoothLeService);
        assertNotNull(app.mCastBleService);
        assertNotNull(app.mRedwoodsDataBase);
    }

    @Test
    public void gpsOffOpensLocationSettingsAndBindsNothing() {
        notFirstStart();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The settings screen is the first activity started, and the services stay unbound while
        // GPS reports off.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void gpsTurnedOnInLocationSettingsGoesOnToBindTheServices() {
        notFirstStart();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result code is RESULT_CANCELED, as when the user just backs out of settings, yet
        // both services get bound, so the code is not what decides.
        shadowOf(splash).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void deniedLocationPermissionStaysOnSplash() {
        notFirstStart();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertNotNull(shadowOf(splash).getLastRequestedPermission());
        // Delivers the denial by hand with request code 1. The splash then shows its
        // location-denied toast, binds nothing and keeps running.
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("定位权限被禁止，相关地图功能无法使用！", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void bluetoothEnabledOnRequestBindsBothServicesThenLogin() {
        notFirstStart();
        shadowOf(adapter).setEnabled(false);
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        SplashScreen splash = controller.get();
        Intent request = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        shadowOf(adapter).setEnabled(true);
        // The enable request is answered with RESULT_OK only after the adapter reports enabled.
        shadowOf(splash).receiveResult(request, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.mBluetoothLeService);
        assertNotNull(app.mCastBleService);
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());

        // One more second of queued main-looper time is run so that the posted or delayed start of
        // login has happened before it is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(UserLoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Destroying the splash must unbind both services, leaving no bound connections.
        controller.destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void weChatCallbackScreenStartsOverItsStandIn() {
        // The callback entry activity finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
