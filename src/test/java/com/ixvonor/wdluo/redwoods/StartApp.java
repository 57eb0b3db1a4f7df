package com.ixvonor.wdluo.redwoods;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;

import cloudstub.DeviceCloudServer;

/**
 * Starts the app from its launcher under Robolectric (the host), with the device cloud stand-in on
 * 127.0.0.1, and says which screen it reached. Not part of the test run: README, "Start the app".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        DeviceCloudServer cloud = new DeviceCloudServer(new InetSocketAddress("127.0.0.1",
                URI.create(System.getProperty("redwoods.cloud.url")).getPort()));
        cloud.start();
        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        // Bluetooth is switched on and location granted up front, so the splash screen sees both
        // as already allowed.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.serveBindings(app);

        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        report(screen);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("consent dialog: agree");
        // The negative button is the one this run uses to agree, as the line above prints.
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // idleFor moves the looper clock on by one second, so messages the splash screen posted
        // with a delay inside that second also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The login screen is whatever activity the splash screen started; its fields are filled
        // with the demo account.
        screen = next(screen);
        ((EditText) screen.findViewById(R.id.login_account)).setText("demo");
        ((EditText) screen.findViewById(R.id.login_password)).setText("demo-password");
        screen.findViewById(R.id.register_button).performClick();
        // Registration goes over a real socket to the local server on another thread, so real time
        // passes before the looper is idled to deliver the reply.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("registered and signing in as demo");
        screen.findViewById(R.id.login_button).performClick();
        // Polls at most 100 times 50 ms, about 5 s, until login has started another activity.
        for (int i = 0; i < 100 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        next(screen);
        // The cloud server and services are stopped so the JVM can end after the run.
        cloud.stop();
        AppHost.stopServices();
    }

    /**
     * Builds the activity named by the next intent that from started, by class name, runs it
     * through setup and reports it; ClassNotFoundException is rethrown unchecked.
     */
    private static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity screen;
        try {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        report(screen);
        return screen;
    }

    private static void report(Activity screen) {
        System.out.println("reached screen: " + screen.getClass().getSimpleName());
    }
}
