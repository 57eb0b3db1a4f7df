package com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor;

import android.bluetooth.BluetoothDevice;

/**
 * Turns one advert into a SensorPeripheral, or null when the advert is not one it knows.
 */
public interface AdvertiseDataFilter {
    /**
     * scanRecord is the raw advert as the scan callback delivers it; rssi is in dBm.
     */
    SensorPeripheral filter(BluetoothDevice device, int rssi, byte[] scanRecord);
}
