/*
 * Plays a mesh sensor against the app's real BLE code by intercepting each GATT connection to one
 * fixed device. It puts itself in place of the app's GATT callback, serves one service with pair,
 * command, notify and OTA characteristics, and passes each event on to the app's callback after
 * handling it. A login write on pair gets a reply with the sensor's random and proof and sets the
 * session key, which later decrypts command writes and encrypts notifications. Test flags change
 * the answers, lists record what arrived, and time moves only through advance.
 */
package com.ixvonor.wdluo.redwoods;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor.Manufacture;
import com.ixvonor.wdluo.redwoods.meshble.util.Strings;
import com.telink.crypto.AES;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A mesh sensor on Robolectric's Bluetooth shadows: it advertises, answers the login on the pair
 * characteristic like the device (its own random and proof), decrypts commands, sends encrypted
 * notifications and logs OTA writes and reads.
 */
class MeshSensorSim extends BluetoothGattCallback {
    /**
     * MAC_BYTES holds this address's bytes in reverse order, the order the IVs below use.
     */
    static final String MAC = "A4:C1:38:5E:11:22";
    static final byte[] MAC_BYTES = {0x22, 0x11, 0x5E, 0x38, (byte) 0xC1, (byte) 0xA4};

    final BluetoothAdapter adapter;
    final BluetoothDevice device;
    final BluetoothGattCharacteristic pair;
    final BluetoothGattCharacteristic command;
    final BluetoothGattCharacteristic notify;
    final BluetoothGattCharacteristic ota;
    /**
     * Each GATT the app has opened, oldest first. gatt is the latest one and app is the callback
     * the app registered on it.
     */
    final List<BluetoothGatt> gatts = new ArrayList<>();
    BluetoothGatt gatt;
    BluetoothGattCallback app;

    /**
     * wrongProof makes the login reply carry a proof over the app's random instead of the
     * sensor's, so the app's check of it fails.
     */
    boolean wrongProof;
    /**
     * While set, every answer to a non-OTA read is dropped.
     */
    boolean silentLogin;
    /**
     * Replaced on each login write; later commands and notifications use it.
     */
    byte[] sessionKey;
    /**
     * Whether the last login write carried opcode 0x0C and a correct proof over its own random.
     */
    boolean appProofOk;
    final List<byte[]> commands = new ArrayList<>();
    final List<byte[]> statusWrites = new ArrayList<>();
    boolean notifyEnabled;
    /** "P<index>" per OTA packet, "R" per OTA read, "C" for the check packet. */
    final List<String> otaLog = new ArrayList<>();
    final ByteArrayOutputStream otaData = new ByteArrayOutputStream();
    /**
     * When a data packet with this index arrives, the shadow's write result is set to 1, a
     * non-zero status. The value -1 matches no index.
     */
    int refuseWritesAfterPacket = -1;

    MeshSensorSim(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        Manufacture m = Manufacture.getDefault();
        // Property bits are Android's constants: 2 read, 4 write without response, 8 write, 0x10
        // notify.
        pair = characteristic(m.getUUID(Manufacture.UUIDType.PAIR), 2 | 8);
        command = characteristic(m.getUUID(Manufacture.UUIDType.COMMAND), 2 | 4 | 8);
        notify = characteristic(m.getUUID(Manufacture.UUIDType.NOTIFY), 2 | 8 | 0x10);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, written to switch
        // notifications on.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        ota = characteristic(m.getUUID(Manufacture.UUIDType.OTA), 2 | 4);
        ota.setValue(new byte[]{0});
        final BluetoothGattService service = new BluetoothGattService(m.getUUID(Manufacture.UUIDType.SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{pair, command, notify, ota}) {
            service.addCharacteristic(c);
        }
        // Every link the app opens to this device is answered by the sensor.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            gatts.add(g);
            ShadowBluetoothGatt sg = shadowOf(g);
            // The app's callback is saved before the sim takes its place, so each override can
            // pass events on to it.
            app = sg.getGattCallback();
            sg.setGattCallback(this);
            sg.addDiscoverableService(service);
            sg.allowCharacteristicNotification(notify);
            g.connect();
        });
    }

    /**
     * Every characteristic gets read and write permission; only the property bits differ.
     */
    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ
                | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /**
     * Moves the main looper clock forward by ms and runs everything that falls due; advance(0)
     * runs only what is ready now.
     */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** An advert: flags, the local name, manufacturer data led by the vendor id. */
    void advertise(String name, int vendorId) {
        // Three AD structures, each a length byte and then a type: flags (0x01, value 0x06),
        // complete local name (0x09), and manufacturer data (0xFF) with the vendor id
        // little-endian followed by two zero bytes. A 10-byte name gives 3 + 2 + 10 + 6 = 21
        // bytes.
        byte[] n = name.getBytes();
        byte[] record = new byte[3 + 2 + n.length + 6];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (n.length + 1);
        record[4] = 0x09;
        System.arraycopy(n, 0, record, 5, n.length);
        int i = 5 + n.length;
        record[i] = 5;
        record[i + 1] = (byte) 0xFF;
        record[i + 2] = (byte) vendorId;
        record[i + 3] = (byte) (vendorId >> 8);
        // Goes to the app's single LE scan callback.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, record);
    }

    void advertise() {
        advertise(Manufacture.getDefault().getFactoryName(), Manufacture.getDefault().getVendorId());
    }

    /**
     * The factory name and password, each as 16 bytes, XORed byte by byte.
     */
    static byte[] loginKey() {
        Manufacture m = Manufacture.getDefault();
        byte[] name = Strings.stringToBytes(m.getFactoryName(), 16);
        byte[] password = Strings.stringToBytes(m.getFactoryPassword(), 16);
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) (name[i] ^ password[i]);
        }
        return key;
    }

    /** Bytes 8-15, reversed, of the login key encrypted under the random padded with zeros. */
    static byte[] proof(byte[] random) throws Exception {
        // Checks the app's proof over its own random and also builds the sensor's proof.
        byte[] e = AES.encrypt(Arrays.copyOf(random, 16), loginKey());
        byte[] p = new byte[8];
        for (int i = 0; i < 8; i++) {
            p[i] = e[15 - i];
        }
        return p;
    }

    /** Sends a notification encrypted the way the device does. */
    void sendNotify(byte[] plain) {
        // IV: the first three address bytes, then plaintext bytes 0-4.
        byte[] ivs = new byte[8];
        System.arraycopy(MAC_BYTES, 0, ivs, 0, 3);
        System.arraycopy(plain, 0, ivs, 3, 5);
        notify.setValue(AES.encrypt(sessionKey, ivs, plain));
        app.onCharacteristicChanged(gatt, notify);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        // OTA reads are logged and always forwarded. With silentLogin set, any other read is
        // swallowed, so the app never gets its login answer.
        if (c == ota) {
            otaLog.add("R");
        } else if (silentLogin) {
            return;
        }
        app.onCharacteristicRead(g, c, value, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        // Records whether the descriptor now holds the enable-notification value.
        notifyEnabled = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        app.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] v = c.getValue();
        try {
            if (c == pair) {
                // Login write layout: byte 0 is opcode 0x0C, bytes 1-8 the app's random, bytes
                // 9-16 its proof.
                byte[] randm = Arrays.copyOfRange(v, 1, 9);
                appProofOk = v[0] == 0x0C && Arrays.equals(proof(randm), Arrays.copyOfRange(v, 9, 17));
                byte[] rands = {9, 8, 7, 6, 5, 4, 3, 2};
                byte[] reply = new byte[17];
                // Reply: 0x0D, the sensor's fixed random, then its proof.
                reply[0] = 0x0D;
                System.arraycopy(rands, 0, reply, 1, 8);
                System.arraycopy(proof(wrongProof ? randm : rands), 0, reply, 9, 8);
                pair.setValue(reply);
                // Session key: the app's random followed by the sensor's, encrypted under the
                // login key.
                byte[] both = new byte[16];
                System.arraycopy(randm, 0, both, 0, 8);
                System.arraycopy(rands, 0, both, 8, 8);
                sessionKey = AES.encrypt(loginKey(), both);
            } else if (c == command) {
                // Command IV: four address bytes, then 1, then bytes 0-2 of the written packet.
                byte[] ivm = {MAC_BYTES[0], MAC_BYTES[1], MAC_BYTES[2], MAC_BYTES[3], 1, v[0], v[1], v[2]};
                commands.add(AES.decrypt(sessionKey, ivm, v));
            } else if (c == notify) {
                // Writes to notify are kept raw as status writes.
                statusWrites.add(v);
            } else if (c == ota) {
                // A 4-byte write is the check packet. Other writes are data packets with a
                // little-endian index in bytes 0-1 and 16 firmware bytes after it; for example,
                // bytes 0x01 0x01 give index 257.
                if (v.length == 4) {
                    otaLog.add("C");
                } else {
                    int index = (v[0] & 0xFF) | (v[1] & 0xFF) << 8;
                    otaLog.add("P" + index);
                    otaData.write(v, 2, 16);
                    if (index == refuseWritesAfterPacket) {
                        shadowOf(g).setWriteCharacteristicResult(1);
                    }
                }
            }
        } catch (Exception e) {
            // Crypto failures are rethrown as an AssertionError, since the override cannot throw
            // checked exceptions.
            throw new AssertionError(e);
        }
        // Forwarded last, so pair already holds the login reply and the lists are updated by the
        // time the app hears the write finished.
        app.onCharacteristicWrite(g, c, status);
    }
}
