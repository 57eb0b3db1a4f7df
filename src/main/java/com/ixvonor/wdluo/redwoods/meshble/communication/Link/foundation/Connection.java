/*
 * Keeps one link to a mesh sensor alive. It takes a sensor from DeviceCollections, connects, logs
 * in with a key derived from the mesh name and password, then encrypts outgoing commands and
 * decrypts notifications with the session key. A Handler drives retries: mEstablishRunnable drops
 * the current sensor, takes the next one and connects. Disconnects, and connect calls made before
 * a sensor or context exists, repost it after RETRY_DELAY. Sensor callbacks feed
 * onConnectionEvent, which moves eState from IDLE through CONNECTING and HANDSHAKE to ESTABLISHED.
 * Only ESTABLISHED lets send pass commands; login itself goes through directSend.
 */
package com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation;

import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import com.telink.crypto.AES;
import com.ixvonor.wdluo.redwoods.meshble.MeshApplication;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.Command;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.Peripheral;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor.Manufacture;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor.Opcode;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor.SensorPeripheral;
import com.ixvonor.wdluo.redwoods.meshble.util.Arrays;
import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Connection {


    /**
     * Milliseconds to wait before another establish attempt.
     */
    private final static int RETRY_DELAY = 2000;
    /**
     * These tags mark the login write and read commands so mCommandCallback can pick out their
     * results and failures.
     */
    private final static int TAG_LOGIN_WRITE = 1;
    private final static int TAG_LOGIN_READ = 2;

    /**
     * Event codes dispatched by onConnectionEvent.
     */
    private final static int MSG_SERVICE_DISCOVERED = 3;
    private final static int MSG_LOGIN_FAILED = 4;
    private final static int MSG_LOGIN_SUCCESS = 5;
    private final static int MSG_DISCONNECT = 6;
    /**
     * Tags set on the notification enable, disable and status commands.
     */
    private final static int TAG_NOTIFY_ENABLE = 201;
    private final static int TAG_NOTIFY_DISABLE = 203;

    private final static int TAG_NOTIFY_UPDATE = 204;


    private String mMeshName = null;
    private String mPasswd = null;
    /**
     * Set by EstablishSession after a successful login and null before then; while it is null,
     * notifications are dropped instead of decrypted.
     */
    private byte[] sessionKey;

    /**
     * Connection progress; send forwards commands only in STATE_ESTABLISHED.
     */
    enum ESTATE {
        STATE_IDLE,
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_HANDSHAKE,
        STATE_ESTABLISHED
    }

    private ESTATE eState;

    private SensorPeripheral mSensor = null;
    private Communication mCommunication = null;
    /**
     * Passed to LinkTools.generateRandom during login and later to getSessionKey, so it carries
     * the login random from one step to the next.
     */
    private final byte[] loginRandm = new byte[8];

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * this object; every retry goes through it.
     */
    private Handler mHandler = new Handler();

    private Runnable mEstablishRunnable = new Runnable() {

        @Override
        public void run() {
            // Clears pending copies so this run leaves no duplicate queued.
            mHandler.removeCallbacks(mEstablishRunnable);
            // Drops the previous sensor first so it is not picked again; on the first run mSensor
            // is still null.
            DeviceCollections.getInstance().removeSensor(mSensor);
            // May be null when no sensors are known; getSensor then starts a scan and connect
            // reschedules itself.
            mSensor = DeviceCollections.getInstance().getSensor();
            connect();

        }
    };

    public Connection(Communication communication) {

        mCommunication = communication;
        mMeshName = Manufacture.getDefinitionManufacture().getFactoryName();
        mPasswd = Manufacture.getDefault().getFactoryPassword();
        // The first attempt is posted rather than run inline, so it executes after the constructor
        // has set eState to idle.
        mHandler.post(mEstablishRunnable);
        eState = Connection.ESTATE.STATE_IDLE;

    }

    /**
     * Restarts only from idle; a connection in progress or already established is left alone.
     */
    public void pendConnect() {
        if (ESTATE.STATE_IDLE == eState) {
            mHandler.removeCallbacks(mEstablishRunnable);
            mHandler.post(mEstablishRunnable);
        }
    }

    /**
     * With no sensor or no application context yet, retries after RETRY_DELAY milliseconds instead of
     * failing.
     */
    private void connect() {

        if (mSensor == null || MeshApplication.mContext == null) {

            Log.d(Strings.TAG(this), "connecting delay.");
            mHandler.postDelayed(mEstablishRunnable, RETRY_DELAY);
            return;
        }
        Log.d(Strings.TAG(this), "connecting ");
        // Stays CONNECTING until service discovery triggers login.
        eState = ESTATE.STATE_CONNECTING;
        mSensor.connect(MeshApplication.mContext, mSensorCallBack);

    }

    /**
     * Also fires the disconnect event, which schedules a fresh connection attempt after RETRY_DELAY.
     */
    public synchronized void disconnect() {

        if (mSensor != null) {
            Log.d(Strings.TAG(this), "disconnect.");
            mSensor.disconnect();
            eState = ESTATE.STATE_IDLE;
            onConnectionEvent(MSG_DISCONNECT);
        }

    }

    public boolean isConnected() {


        return ESTATE.STATE_ESTABLISHED == eState;
    }

    /**
     * The login key is the name XOR the password, byte by byte, with both padded to 16 bytes. The
     * random is placed in a zero-filled 16-byte block and AES-encrypted with that key. The 17-byte
     * request holds the pair opcode in byte 0, the random from byte 1, and encrypted bytes 8-15 in
     * bytes 9-16.
     */
    public void login() {
        eState = ESTATE.STATE_HANDSHAKE;


        Log.d(Strings.TAG(this), "login. ");

        byte[] loginKey = new byte[16];

        byte[] name = Strings.stringToBytes(mMeshName, 16);
        byte[] pw = Strings.stringToBytes(mPasswd, 16);

        for (int i = 0; i < 16; i++) {
            loginKey[i] = (byte) (name[i] ^ pw[i]);
        }

        byte[] source = LinkTools.generateRandom(loginRandm);
        byte[] plain = new byte[16];
        // Bytes after the random stay zero, filling out the 16-byte AES block.
        System.arraycopy(source, 0, plain, 0, source.length);
        byte[] encrypted = null;
        try {

            encrypted = AES.encrypt(plain, loginKey);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                | UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException
                | NoSuchProviderException e) {

            // Any cipher exception counts as a failed login, which disconnects and schedules a
            // retry.
            onConnectionEvent(MSG_LOGIN_FAILED);
            return;
        }
        Manufacture manufacture = Manufacture.getDefault();
        UUID serviceUUID = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
        UUID characteristicUUID = manufacture.getUUID(Manufacture.UUIDType.PAIR);

        byte[] data = new byte[17];
        data[0] = Opcode.BLE_GATT_OP_PAIR_ENC_REQ.getValue();
        System.arraycopy(source, 0, data, 1, source.length);
        System.arraycopy(encrypted, 8, data, 9, 8);
        // Reverses the order of the copied encrypted bytes with the project's Arrays helper.
        Arrays.reverse(data, 9, 16);

        Command cmdLoginWrite = Command.newInstance();
        cmdLoginWrite.type = Command.CommandType.WRITE;
        cmdLoginWrite.data = data;
        cmdLoginWrite.serviceUUID = serviceUUID;
        cmdLoginWrite.characteristicUUID = characteristicUUID;
        cmdLoginWrite.tag = TAG_LOGIN_WRITE;

        Command cmdLoginRead = Command.newInstance();
        cmdLoginRead.type = Command.CommandType.READ;
        cmdLoginRead.serviceUUID = serviceUUID;
        cmdLoginRead.characteristicUUID = characteristicUUID;
        cmdLoginRead.tag = TAG_LOGIN_READ;
        // Write, then read, on the pair characteristic. The read's response goes to
        // mCommandCallback.success and from there to EstablishSession. Both use directSend because
        // send rejects commands before ESTABLISHED.
        directSend(mCommandCallback, cmdLoginWrite);

        directSend(mCommandCallback, cmdLoginRead);

    }

    /**
     * Needs at least 17 bytes: a status opcode followed by 16 bytes. The first 8 of those 16 are
     * the device random, and all 16 go to getSessionKey together with both randoms and the padded
     * name and password.
     */
    private void EstablishSession(byte[] valuePack) {

        if (valuePack == null || valuePack.length < 17) {
            onConnectionEvent(MSG_LOGIN_FAILED);
            return;
        }

        // A fail opcode in the first byte ends the login as failed.
        if (valuePack[0] == Opcode.BLE_GATT_OP_PAIR_ENC_FAIL.getValue()) {
            onConnectionEvent(MSG_LOGIN_FAILED);
            return;
        }

        byte[] buff = new byte[16];
        byte[] deviceRandom = new byte[8];
        System.arraycopy(valuePack, 1, buff, 0, 16);
        System.arraycopy(valuePack, 1, deviceRandom, 0, 8);
        try {
            byte[] nameBytes = Strings.stringToBytes(mMeshName, 16);
            byte[] pwdBytes = Strings.stringToBytes(mPasswd, 16);
            sessionKey = LinkTools.getSessionKey(nameBytes, pwdBytes, loginRandm, deviceRandom, buff);
            // A null key is treated the same as an exception: login failed.
            if (sessionKey == null) {

                onConnectionEvent(MSG_LOGIN_FAILED);
                return;
            }
        } catch (Exception e) {

            onConnectionEvent(MSG_LOGIN_FAILED);
            return;
        }
        onConnectionEvent(MSG_LOGIN_SUCCESS);

    }

    private SensorPeripheral.Callback mSensorCallBack = new SensorPeripheral.Callback() {

        @Override
        public void onConnect(SensorPeripheral peripheral) {

            Log.d(Strings.TAG(Connection.this), "mSensorCallBack onConnect. ");
            // Cancels the pending retry now that a link exists; login waits for service discovery.
            mHandler.removeCallbacks(mEstablishRunnable);

        }

        @Override
        public void onDisconnect(SensorPeripheral peripheral) {

            // Sends every link loss through the same path, which resets to idle and schedules a
            // new attempt.
            onConnectionEvent(MSG_DISCONNECT);
        }

        @Override
        public void onServicesDiscovered(SensorPeripheral peripheral, List<BluetoothGattService> services) {
            onConnectionEvent(MSG_SERVICE_DISCOVERED);
        }

        @Override
        public void onNotify(SensorPeripheral peripheral, byte[] data, UUID serviceUUID, UUID characteristicUUID, Object tag) {
            Log.d(Strings.TAG(Connection.this), "onNotify. ");
            // Ignored until a session key exists, or when the frame is too short to supply the 5
            // IV bytes copied below.
            if (data == null || data.length < 5 || sessionKey == null) {
                return;
            }
            // The IV starts from the sensor MAC; bytes 3-7 are then overwritten with the frame's
            // first 5 bytes, so the IV must be at least 8 bytes long.
            byte[] ivs = LinkTools.getSecIVS(peripheral.getMacBytes());

            System.arraycopy(data, 0, ivs, 3, 5);

            byte[] decrypted = AES.decrypt(sessionKey, ivs, data);
            if (mCommunication != null) {
                mCommunication.onNotify(decrypted);
            }
        }

        @Override
        public void onRssiChanged(SensorPeripheral peripheral) {
        }


    };

    /**
     * 接收数据
     */
    private Command.Callback mCommandCallback = new Command.Callback() {

        @Override
        public void success(Peripheral peripheral, Command command, Object response) {

            Object tag = command.tag;
            // Only the login read's response is used here; other successes are ignored. Tags are
            // autoboxed Integers, so equals compares their values.
            if (!tag.equals(TAG_LOGIN_READ)) {

                return;
            }

            Log.d(Strings.TAG(Connection.this), "login read callback.");
            EstablishSession((byte[]) response);
        }

        @Override
        public void error(Peripheral peripheral, Command command, String error) {
            // Failures of any other command, such as enabling notifications, are ignored.
            if (command.tag.equals(TAG_LOGIN_WRITE) || command.tag.equals(TAG_LOGIN_READ)) {
                onConnectionEvent(MSG_LOGIN_FAILED);
            }
        }

        @Override
        public boolean timeout(Peripheral peripheral, Command command) {
            if (command.tag.equals(TAG_LOGIN_WRITE) || command.tag.equals(TAG_LOGIN_READ)) {
                onConnectionEvent(MSG_LOGIN_FAILED);
            }
            return false;
        }
    };

    /**
     * Runs on whichever thread delivered the event.
     */
    private void onConnectionEvent(int event) {
        switch (event) {
            case MSG_SERVICE_DISCOVERED:
                Log.d(Strings.TAG(this), "services discovered.");
                mHandler.removeCallbacks(mEstablishRunnable);
                // Cancels any pending retry so a new establish run cannot interrupt the handshake.
                login();
                break;
            case MSG_DISCONNECT:
                Log.d(Strings.TAG(this), "disconnected.");
                eState = ESTATE.STATE_IDLE;
                mHandler.removeCallbacks(mEstablishRunnable);
                // Every disconnect schedules a fresh attempt, and that attempt drops this sensor
                // and moves on to the next one.
                mHandler.postDelayed(mEstablishRunnable, RETRY_DELAY);
                break;
            case MSG_LOGIN_FAILED:

                // disconnect raises MSG_DISCONNECT when a sensor is present, so a failed login
                // also leads to a retry.
                disconnect();
                Log.d(Strings.TAG(this), "login failed.");
                break;
            case MSG_LOGIN_SUCCESS:
                Log.d(Strings.TAG(this), "established. ");
                // The state must be ESTABLISHED before these calls, because both return without
                // sending otherwise.
                eState = ESTATE.STATE_ESTABLISHED;
                enableNotification();
                status();

                break;
            default:
                break;
        }

    }

    /**
     * Returns false in every state except ESTABLISHED. In that state the command is encrypted in
     * place and then sent directly.
     */
    public boolean send(Command.Callback callback, Command command) {

        boolean result = false;
        switch (eState) {

            case STATE_IDLE:
            case STATE_CONNECTING:
            case STATE_CONNECTED:
            case STATE_HANDSHAKE:
                break;
            case STATE_ESTABLISHED:
                if (pack(command)) {
                    result = directSend(callback, command);
                }
                break;
            default:

                result = true;
        }
        return result;
    }

    /**
     * Reads the sequence number from the first three bytes, low byte first, as sendCommand wrote
     * them; for example, bytes 01 02 03 give 0x030201. The IV is built from that number and the
     * sensor MAC. command.data is replaced by the AES output, so packing the same command twice
     * would encrypt it twice. Data of 3 bytes or fewer is not packed, and send then returns false.
     */
    private boolean pack(Command command) {
        byte[] data = command.data;
        boolean result = false;
        if (data.length > 0 && sessionKey.length > 0 && data.length > 3) {
            int sequenceNumber = 0;
            for (int i = 0; i < 3; i++) {
                sequenceNumber |= (data[i] & 0xFF) << (i * 8);
            }
            byte[] ivm = LinkTools.getSecIVM(mSensor.getMacBytes(), sequenceNumber);
            if (ivm.length > 0) {
                command.data = AES.encrypt(sessionKey, ivm, data);
                result = true;
            }

        }

        return result;
    }

    /**
     * Returns false when no sensor is held; otherwise returns the sensor's own result.
     */
    public boolean directSend(Command.Callback callback, Command command) {


        if (mSensor != null) {
            return mSensor.sendCommand(callback, command);
        }
        return false;
    }


    /**
     * Sends nothing unless the connection is established.
     */
    public void enableNotification() {
        if (Connection.ESTATE.STATE_ESTABLISHED == eState) {
            Manufacture manufacture = Manufacture.getDefault();
            UUID serviceUUID = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
            UUID characteristicUUID = manufacture.getUUID(Manufacture.UUIDType.NOTIFY);

            Command command = Command.newInstance();
            command.type = Command.CommandType.ENABLE_NOTIFY;
            command.serviceUUID = serviceUUID;
            command.characteristicUUID = characteristicUUID;
            command.tag = TAG_NOTIFY_ENABLE;
            directSend(mCommandCallback, command);
        }

    }

    public void disableNotification() {
        if (Connection.ESTATE.STATE_ESTABLISHED == eState) {
            Manufacture manufacture = Manufacture.getDefault();
            UUID serviceUUID = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
            UUID characteristicUUID = manufacture.getUUID(Manufacture.UUIDType.NOTIFY);

            Command command = Command.newInstance();
            command.type = Command.CommandType.DISABLE_NOTIFY;
            command.serviceUUID = serviceUUID;
            command.characteristicUUID = characteristicUUID;
            command.tag = TAG_NOTIFY_DISABLE;
            directSend(mCommandCallback, command);
        }

    }
    private void userall() {
        byte[] params = {0x10};
        mCommunication.sendCommand((byte) 0xEA, 0xffff, params, false, 0);
    }

    /**
     * Writes the one-byte value 0x01 through statusAt.
     */
    public void status() {
        statusAt(new byte[]{0x01});
    }

    /**
     * Unencrypted write to the notify characteristic with no callback; skipped unless the
     * connection is established.
     */
    public void statusAt(byte[] data) {
        if (Connection.ESTATE.STATE_ESTABLISHED == eState) {
            Manufacture manufacture = Manufacture.getDefault();
            UUID serviceUUID = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
            UUID characteristicUUID = manufacture.getUUID(Manufacture.UUIDType.NOTIFY);

            Command command = Command.newInstance();
            command.type = Command.CommandType.WRITE;
            command.data = data;
            command.serviceUUID = serviceUUID;
            command.characteristicUUID = characteristicUUID;
            command.tag = TAG_NOTIFY_UPDATE;
            directSend(null, command);
        }
    }
}
