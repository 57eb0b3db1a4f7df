/*
 * Bound service through which activities share one device list and the GPS position. After
 * binding, initialize checks for a Bluetooth adapter, calls CommunicationMgr.getInstance for its
 * side effect (the returned instance is not kept) and asks for GPS fixes, which mLocationListener
 * copies into CustomApplication's latitude, longitude and altitude. CacheDevice fills mDeviceList,
 * and screens look devices up by position, the index CustomApplication.deviceIndex holds.
 * saveDataLocal hands readings to the application's database.
 */
package com.ixvonor.wdluo.redwoods;

import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ixvonor.datasaving.RedwoodsDataBase;
import com.ixvonor.wdluo.redwoods.meshble.communication.CommunicationMgr;
import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

import java.util.ArrayList;

/**
 * Bound service that keeps the devices seen by the scan (first-seen order, one per meshAddr),
 * starts the mesh link, follows the GPS position and stores readings in the database.
 */
public class BluetoothMeshService extends Service {
    private final IBinder mBinder = new LocalBinder();
    private final ArrayList<RedwoodsDevice> mDeviceList = new ArrayList<RedwoodsDevice>();

    public class LocalBinder extends Binder {
        /**
         * Returns the outer service itself, so a client that binds in the same process can call
         * its methods directly.
         */
        BluetoothMeshService getService() {
            return BluetoothMeshService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * False without a Bluetooth adapter. Otherwise starts the mesh link and the GPS updates.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null) {
            Log.e(Strings.TAG(this), "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        CommunicationMgr.getInstance();

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Asks for updates every 1000 ms with a 0 m minimum distance, so a fix can arrive
            // about each second even without movement. Without the location permission, the
            // SecurityException is only logged and initialize still returns true. The position
            // then keeps its last values, which are 0.0 at start.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
        } catch (SecurityException e) {
            Log.w(Strings.TAG(this), "no location permission.");
        }
        return true;
    }

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Writes straight into the application's fields. The values stay until the next fix
            // and are read by whatever stores readings.
            CustomApplication application = (CustomApplication) getApplication();
            application.latitude = location.getLatitude();
            application.longitude = location.getLongitude();
            application.altitude = location.getAltitude();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Keeps each device once (RedwoodsDevice equals by meshAddr), in first-seen order.
     */
    public void CacheDevice(RedwoodsDevice device) {
        if (!mDeviceList.contains(device)) {
            mDeviceList.add(device);
        }
    }

    public RedwoodsDevice GetAntilostDevice(int index) {
        // An out-of-range index, including -1 (no device chosen), returns null instead of
        // throwing, so callers must test for null.
        if (index < 0 || index >= mDeviceList.size()) {
            return null;
        }
        return mDeviceList.get(index);
    }

    public int GetAntilostDeviceCount() {
        return mDeviceList.size();
    }

    /**
     * Relies on the application's mRedwoodsDataBase being set before the first call.
     */
    public void saveDataLocal(RedwoodsDataBase.RedwoodsData data) {
        ((CustomApplication) getApplication()).mRedwoodsDataBase.addData(data);
    }
}
