package com.ixvonor.wdluo.redwoods;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;

/**
 * What Android does for the app and Robolectric leaves to the test: a phone with Bluetooth LE,
 * creating a bound service and handing its binder to bindService.
 */
public final class AppHost {
    private AppHost() {
    }

    public static void serveBindings(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        serve(app, BluetoothMeshService.class);
        serve(app, BleScanService.class);
    }

    /** What the scan and the device choice leave behind: one device, selected. */
    public static RedwoodsDevice selectDevice(CustomApplication app, long meshAddr) {
        app.mBluetoothLeService = Robolectric.setupService(BluetoothMeshService.class);
        RedwoodsDevice device = new RedwoodsDevice(app);
        device.meshAddr = meshAddr;
        app.mBluetoothLeService.CacheDevice(device);
        app.deviceIndex = 0;
        return device;
    }

    private static void serve(Application app, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }
}
