/*
 * Ties a Peripheral found by an advert to the mesh name taken from that advert. It forwards each
 * protected link event of Peripheral to the Callback passed to connect(Context, Callback), and
 * skips an event when no callback has been given.
 */
package com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.Peripheral;

import java.util.List;
import java.util.UUID;

/**
 * A mesh sensor found by an advert, with the 16-byte mesh name it advertised; link events go to
 * the Callback given to connect.
 */
public class SensorPeripheral extends Peripheral {

    /**
     * Stored as given and returned as is by getMeshName, so a change made through the returned
     * array is seen by every holder.
     */
    private final byte[] meshName;
    private Callback mCallback;

    public SensorPeripheral(BluetoothDevice device, byte[] meshName) {
        super(device);
        this.meshName = meshName;
    }

    public byte[] getMeshName() {
        return meshName;
    }

    public void connect(Context context, Callback callback) {
        // Replaced even when a link is already up or being made; connect below then does nothing,
        // and later events of that link go to the new callback.
        mCallback = callback;
        connect(context);
    }

    @Override
    protected void onConnect() {
        if (mCallback != null) {
            mCallback.onConnect(this);
        }
    }

    @Override
    protected void onDisconnect() {
        if (mCallback != null) {
            mCallback.onDisconnect(this);
        }
    }

    @Override
    protected void onServicesDiscovered(List<BluetoothGattService> services) {
        if (mCallback != null) {
            mCallback.onServicesDiscovered(this, services);
        }
    }

    @Override
    protected void onNotify(byte[] data, UUID serviceUUID, UUID characteristicUUID, Object tag) {
        if (mCallback != null) {
            mCallback.onNotify(this, data, serviceUUID, characteristicUUID, tag);
        }
    }

    /**
     * Nothing in the app reads the RSSI of a link, so onRssiChanged is never called.
     */
    public interface Callback {
        void onConnect(SensorPeripheral peripheral);

        void onDisconnect(SensorPeripheral peripheral);

        void onServicesDiscovered(SensorPeripheral peripheral, List<BluetoothGattService> services);

        void onNotify(SensorPeripheral peripheral, byte[] data, UUID serviceUUID, UUID characteristicUUID, Object tag);

        void onRssiChanged(SensorPeripheral peripheral);
    }
}
