/*
 * Singleton that scans for nearby mesh sensors and keeps those that pass an advertise filter and
 * carry the factory mesh name. Creating it enables Bluetooth, installs the scan callback and posts
 * a scan start on its Handler. Each accepted device is appended to mSensors and a stop-scan is
 * posted after it. Callers take the first sensor with getSensor and drop failed ones with
 * removeSensor. When the list is empty, getSensor, getSensors and removeSensor restart scanning.
 */
package com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.ixvonor.wdluo.redwoods.meshble.MeshApplication;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.LeBluetooth;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor.AdvertiseDataFilter;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor.AdvertiseFilterChain;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor.Manufacture;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor.SensorPeripheral;
import com.ixvonor.wdluo.redwoods.meshble.util.Arrays;
import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceCollections {


    private DeviceCollections() {

        // Bound to the looper of the thread that first calls getInstance, since the holder class
        // is initialized then.
        mHandler = new Handler();

        // Reads MeshApplication.mContext, which should be set before the first getInstance call.
        LeBluetooth.getInstance().enable(MeshApplication.mContext);
        LeBluetooth.getInstance().setLeScanCallback(mScanCallback);
        mHandler.post(mScanRunnable);

    }

    /**
     * Holder idiom: INSTANCE is built once, lazily, on the first getInstance call, under the JVM's
     * class-initialization lock.
     */
    private static class Singleton {
        private static final DeviceCollections INSTANCE = new DeviceCollections();
    }

    public static DeviceCollections getInstance() {
        return Singleton.INSTANCE;
    }

    private final int DELAY1 = 1000;

    private final int STOP_SCAN_DELAY = 5000;

    private CopyOnWriteArrayList<SensorPeripheral> mSensors = new CopyOnWriteArrayList<>();

    private Handler mHandler = null;

    /**
     * Returns the oldest sensor, or queues a new scan and returns null when the list is empty.
     */
    public SensorPeripheral getSensor() {

        if (mSensors.size() > 0) {
            Log.d(Strings.TAG(this), "get sensor at 0");
            return mSensors.get(0);
        }
        else {
            mHandler.removeCallbacks(mScanRunnable);
            mHandler.post(mScanRunnable);
        }


        return null;
    }

    /**
     * Returns the live list itself rather than a copy; when it is empty, queues a scan and returns
     * null.
     */
    public CopyOnWriteArrayList<SensorPeripheral> getSensors() {
        if (mSensors.size() > 0) {
            return mSensors;
        }
        else {
            mHandler.removeCallbacks(mScanRunnable);
            mHandler.post(mScanRunnable);
        }

        return null;

    }

    /**
     * When the last sensor goes, any pending stop-scan is cancelled and a new scan is queued, so
     * the fresh scan is not cut short.
     */
    public boolean removeSensor(SensorPeripheral sensor) {
        Log.d(Strings.TAG(this), "removeSensor.");
        boolean result = mSensors.remove(sensor);
        if (mSensors.size() == 0) {
            mHandler.removeCallbacks(mStopScanRunnable);
            mHandler.removeCallbacks(mScanRunnable);
            mHandler.post(mScanRunnable);
        }

        return result;
    }


    private Runnable mScanRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d(Strings.TAG(DeviceCollections.this), "start scan. ");
            LeBluetooth.getInstance().startScan(null);

        }
    };

    private Runnable mStopScanRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d(Strings.TAG(DeviceCollections.this), "stop scan.");
            LeBluetooth.getInstance().stopScan();
        }
    };

    /**
     * Tries each advertise filter in chain order and returns the first non-null sensor; a filter
     * that throws is logged and the next one is tried.
     */
    protected SensorPeripheral onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.d(Strings.TAG(this), "onLeScan. " + device.getAddress());
        SensorPeripheral sensor = null;

        for (AdvertiseDataFilter filter : AdvertiseFilterChain.getDefault()) {
            try {
                sensor = filter.filter(device, rssi, scanRecord);
            } catch (Exception e) {
                Log.d(Strings.TAG(this), "onLeScan filter exception.");
            }
            if (sensor != null) {
                break;
            }
        }


        return sensor;
    }

    /**
     * Accepts a sensor only if its mesh name equals the factory name padded to 16 bytes.
     */
    protected boolean onLeScanFilter(SensorPeripheral sensor) {
        return Arrays.equals(Strings.stringToBytes(Manufacture.getDefinitionManufacture().getFactoryName(), 16), sensor.getMeshName());
    }


    private LeBluetooth.LeScanCallback mScanCallback = new LeBluetooth.LeScanCallback() {

        @Override
        public void onStartedScan() {

            Log.d(Strings.TAG(DeviceCollections.this), "onStartedScan");
        }

        @Override
        public void onStoppedScan() {

            Log.d(Strings.TAG(DeviceCollections.this), "onStoppedScan");

        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            String address = device.getAddress();
            // Skips devices whose MAC is already listed, so repeated advertisements add no
            // duplicates.
            for (SensorPeripheral sensor : mSensors) {
                if (sensor.getMacAddress().equals(address)) {


                    Log.d(Strings.TAG(DeviceCollections.this), "device already exist, return.");
                    return;
                }
            }

            SensorPeripheral sensor = DeviceCollections.this.onLeScan(device, rssi, scanRecord);
            if (sensor == null) {
                Log.d(Strings.TAG(DeviceCollections.this), "light is null, return.");
                return;
            }


            if (!onLeScanFilter(sensor)) {
                Log.d(Strings.TAG(DeviceCollections.this), "onLeScanFilter null, return.");
                return;
            }

            mSensors.add(sensor);
            // Each accepted device schedules a stop-scan after STOP_SCAN_DELAY milliseconds, letting the
            // scan briefly collect more devices.
            mHandler.postDelayed(mStopScanRunnable, STOP_SCAN_DELAY);

        }

        @Override
        public void onScanFail(int error) {
            Log.d(Strings.TAG(DeviceCollections.this), "onScanFail");
        }


    };
}
