// A small working stand-in for the OTA library's BluetoothLeInterface (written from OtaActivity's calls):
// keeps the connected BluetoothGatt, turns on the device's answers and writes the transfer's packets.
package com.quintic.libota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

public class BluetoothLeInterface {
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mDataCharacteristic;

    public boolean bleInterfaceInit(BluetoothGatt btGatt) {
        mGatt = btGatt;
        mDataCharacteristic = null;
        BluetoothGattService service = btGatt == null ? null : btGatt.getService(bleGlobalVariables.UUID_QUINTIC_OTA_SERVICE);
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic notify = service.getCharacteristic(bleGlobalVariables.UUID_OTA_NOTIFY_CHARACTERISTIC);
        if (notify == null || !btGatt.setCharacteristicNotification(notify, true)) {
            return false;
        }
        BluetoothGattDescriptor config = notify.getDescriptor(bleGlobalVariables.UUID_CLIENT_CHARACTERISTIC_CONFIG);
        if (config != null) {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            btGatt.writeDescriptor(config);
        }
        mDataCharacteristic = service.getCharacteristic(bleGlobalVariables.UUID_OTA_DATA_CHARACTERISTIC);
        return mDataCharacteristic != null;
    }

    // false when the write could not be started; completion comes through the gatt callback
    public boolean writeData(byte[] data) {
        if (mGatt == null || mDataCharacteristic == null) {
            return false;
        }
        mDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        mDataCharacteristic.setValue(data);
        return mGatt.writeCharacteristic(mDataCharacteristic);
    }
}
