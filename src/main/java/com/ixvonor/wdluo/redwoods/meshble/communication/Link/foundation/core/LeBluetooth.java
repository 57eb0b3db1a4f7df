/*
 * Wraps the Bluetooth adapter's LE scan as one process-wide instance. enable stores the context
 * from which every later adapter lookup is made. Until it has been called with a non-null context,
 * startScan finds no adapter and reports SCAN_FAILED_BLUETOOTH_DISABLED. startScan and stopScan
 * are synchronized and share mScanAdapter. Results, and the start, stop and failure events, all go
 * to whichever LeScanCallback was set last.
 */
package com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

import java.util.UUID;

/**
 * The Bluetooth adapter's LE scan, reported to one LeScanCallback.
 */
public final class LeBluetooth {

    /** onScanFail: no adapter, or it is off. */
    public static final int SCAN_FAILED_BLUETOOTH_DISABLED = 1;
    /** onScanFail: the adapter refused to start the scan. */
    public static final int SCAN_FAILED_START = 2;

    private Context mContext;
    /**
     * Non-null exactly while a scan started here is running; stopScan uses it to tell whether
     * there is anything to stop.
     */
    private BluetoothAdapter mScanAdapter;
    private LeScanCallback mCallback;

    private static class Singleton {
        private static final LeBluetooth INSTANCE = new LeBluetooth();
    }

    private LeBluetooth() {
    }

    public static LeBluetooth getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * Turns the adapter on when it is off; true when it is on.
     */
    public boolean enable(Context context) {
        if (context == null) {
            return false;
        }
        // The application context is kept when there is one, since this instance lives as long as
        // the process.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return false;
        }
        if (!adapter.isEnabled()) {
            // adapter.enable() only requests the switch, so the check below may still find the
            // adapter off right after this call.
            adapter.enable();
        }
        return adapter.isEnabled();
    }

    public void setLeScanCallback(LeScanCallback callback) {
        mCallback = callback;
    }

    /**
     * Starts a fresh scan, stopping a running one first, since the adapter may have been switched
     * off and on since. serviceUUIDs null scans for every device.
     */
    public synchronized boolean startScan(UUID[] serviceUUIDs) {
        if (mScanAdapter != null) {
            mScanAdapter.stopLeScan(mScanCallback);
            mScanAdapter = null;
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Log.d(Strings.TAG(this), "bluetooth disabled.");
            if (mCallback != null) {
                mCallback.onScanFail(SCAN_FAILED_BLUETOOTH_DISABLED);
            }
            return false;
        }
        // With service UUIDs, only devices advertising the given services are reported; with null,
        // every device is.
        boolean started = serviceUUIDs == null ? adapter.startLeScan(mScanCallback)
                : adapter.startLeScan(serviceUUIDs, mScanCallback);
        if (!started) {
            if (mCallback != null) {
                mCallback.onScanFail(SCAN_FAILED_START);
            }
            return false;
        }
        // Recorded only after a successful start, so a failed start leaves stopScan with nothing
        // to stop and sends no onStoppedScan.
        mScanAdapter = adapter;
        if (mCallback != null) {
            mCallback.onStartedScan();
        }
        return true;
    }

    public synchronized void stopScan() {
        if (mScanAdapter == null) {
            return;
        }
        mScanAdapter.stopLeScan(mScanCallback);
        mScanAdapter = null;
        if (mCallback != null) {
            mCallback.onStoppedScan();
        }
    }

    private BluetoothAdapter getAdapter() {
        if (mContext == null) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Read once into a local so that a concurrent setLeScanCallback(null) between the
            // check and the call cannot lead to a null dereference.
            LeScanCallback callback = mCallback;
            if (callback != null) {
                callback.onLeScan(device, rssi, scanRecord);
            }
        }
    };

    public interface LeScanCallback {
        void onStartedScan();

        void onStoppedScan();

        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanFail(int errorCode);
    }
}
