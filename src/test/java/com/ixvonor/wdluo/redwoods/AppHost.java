package com.ixvonor.wdluo.redwoods;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * What Android does for the app and Robolectric leaves to the test: a phone with Bluetooth LE,
 * creating a bound service and handing its binder to bindService.
 */
public final class AppHost {
    /**
     * Static so that stopServices can reach the controllers serveBindings made; it is cleared on
     * each teardown.
     */
    private static final List<ServiceController<?>> served = new ArrayList<>();

    private AppHost() {
    }

    public static void serveBindings(Application app) {
        // Makes the Bluetooth LE feature check answer yes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        serve(app, BluetoothMeshService.class);
        serve(app, BleScanService.class);
    }

    /** Destroys the services that serveBindings made, so their timers and threads end with the test. */
    public static void stopServices() {
        for (ServiceController<?> controller : served) {
            controller.destroy();
        }
        served.clear();
    }

    /** What the scan and the device choice leave behind: one device, selected. */
    public static RedwoodsDevice selectDevice(CustomApplication app, long meshAddr) {
        // setupService builds a BluetoothMeshService separate from the one serveBindings bound.
        app.mBluetoothLeService = Robolectric.setupService(BluetoothMeshService.class);
        RedwoodsDevice device = new RedwoodsDevice(app);
        device.meshAddr = meshAddr;
        app.mBluetoothLeService.CacheDevice(device);
        // Index 0 is this device only if the new service's cache started empty.
        app.deviceIndex = 0;
        return device;
    }

    private static void serve(Application app, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        // create() runs onCreate before onBind is called, in the same order Android uses.
        ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
        served.add(controller);
        Service service = controller.get();
        // Without this, bindService with an equal intent would never connect; here it receives
        // this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }
}
