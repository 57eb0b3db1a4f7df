/*
 * Builds outgoing mesh command frames and passes incoming notifications to registered listeners,
 * with a Connection it creates doing the transport. The sendCommand overloads narrow step by step.
 * The opcode form lays out a 20-byte frame. The byte-array form wraps that frame in a Command for
 * the default manufacture's service and command characteristics. The last form hands it to
 * Connection.send, which sends only once the session is established; hardWareSend skips that check
 * through Connection.directSend. The Connection calls onNotify with decrypted frames, which are
 * checked for length and vendor id before each registered listener gets the whole frame.
 */
package com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation;

import android.util.Log;

import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.Command;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.Peripheral;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor.Manufacture;
import com.ixvonor.wdluo.redwoods.meshble.util.Arrays;
import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Communication {

    /**
     * Default tag for commands sent through the shortest overload, so callbacks can tell them
     * apart from commands given their own tag.
     */
    private final static int TAG_NORMAL_COMMAND = 1000;
    private Connection mConnection = null;


    /**
     * Copy-on-write list, so listeners can register or unregister while onNotify is iterating over
     * it.
     */
    private CopyOnWriteArrayList<MeshNotifyListener> mMeshNotifyListeners = new CopyOnWriteArrayList<>();


    public Communication() {
        // Passing this lets the connection call onNotify with decrypted data; the connection posts
        // its first establish attempt from its own constructor.
        mConnection = new Connection(this);
    }

    /**
     * Uses TAG_NORMAL_COMMAND as the tag and the built-in callback that ignores all results.
     */
    public boolean sendCommand(byte vendorOpcode, int dstAddress, byte[] params, boolean noResponse, int delay) {
        return sendCommand(vendorOpcode, dstAddress, params, noResponse, TAG_NORMAL_COMMAND, delay);
    }

    public boolean sendCommand(byte vendorOpcode, int dstAddress, byte[] params, boolean noResponse, Object tag, int delay) {
        return sendCommand(mCommunicationCallBack, vendorOpcode, dstAddress, params, noResponse, tag, delay);
    }

    /**
     * Frame layout: bytes 0-2 hold the sequence number low byte first, bytes 3-4 are zero, bytes
     * 5-6 hold the destination address low byte first, byte 7 the opcode, bytes 8-9 the vendor id
     * low byte first, and byte 10 onward the params. Params longer than the 10 remaining bytes
     * make arraycopy throw. For example, dstAddress 0x1234 gives byte 5 = 0x34 and byte 6 = 0x12.
     */
    public boolean sendCommand(Command.Callback callback, byte vendorOpcode, int dstAddress, byte[] params, boolean noResponse, Object tag, int delay) {
        int sequenceNumber = LinkTools.generateSequenceNumber();
        byte[] commandParam = new byte[20];
        commandParam[0] = (byte) (sequenceNumber & 0xFF);
        commandParam[1] = (byte) (sequenceNumber >> 8 & 0xFF);
        commandParam[2] = (byte) (sequenceNumber >> 16 & 0xFF);
        commandParam[3] = 0;
        commandParam[4] = 0;
        commandParam[5] = (byte) (dstAddress & 0xFF);
        commandParam[6] = (byte) (dstAddress >> 8 & 0xFF);
        int vendor_id = Manufacture.getDefault().getVendorId();
        // OR with 0xC0 sets the top two bits, so opcode 0x2A is written as 0xEA.
        commandParam[7] = (byte) (vendorOpcode | 0xC0);
        commandParam[8] = (byte) (vendor_id & 0xFF);
        commandParam[9] = (byte) (vendor_id >> 8 & 0xFF);
        if (params != null) {
            System.arraycopy(params, 0, commandParam, 10, params.length);
        }
        return sendCommand(callback, commandParam, noResponse, tag, delay);
    }

    /**
     * Picks WRITE or WRITE_NO_RESPONSE from noResponse; the delay is carried on the command for
     * the sensor's sender to use.
     */
    public boolean sendCommand(Command.Callback callback, byte[] data, boolean noResponse, Object tag, int delay) {
        Manufacture manufacture = Manufacture.getDefault();
        UUID serviceUUID = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
        UUID characteristicUUID = manufacture.getUUID(Manufacture.UUIDType.COMMAND);
        Command command = Command.newInstance();
        command.type = noResponse ? Command.CommandType.WRITE_NO_RESPONSE : Command.CommandType.WRITE;
        command.data = data;
        command.serviceUUID = serviceUUID;
        command.characteristicUUID = characteristicUUID;
        command.tag = tag;
        command.delay = delay;
        return sendCommand(callback, command);
    }

    /**
     * Returns false unless the connection is established and the frame could be encrypted and
     * handed to the sensor.
     */
    public boolean sendCommand(Command.Callback callback, Command command) {
        return mConnection.send(callback, command);
    }

    /**
     * Skips the session state check and encryption, sending the command as given to the current
     * sensor.
     */
    public boolean hardWareSend(Command.Callback callback, Command command) {

        return mConnection.directSend(callback, command);
    }


    public void onNotify(byte[] data) {
        if (data == null) {
            return;
        }
        Log.d(Strings.TAG(this), "onNotify data: " + Arrays.bytesToHexString(data, ","));
        // Frames shorter than 20 bytes are dropped after logging, because the vendor id and
        // parameter offsets below assume a full frame.
        if (data.length < 20) {
            return;
        }
        byte opcode = data[7];
        // The vendor id is read low byte first, matching how sendCommand writes it; frames
        // carrying another vendor id are ignored.
        int vendorId = (data[8] & 0xFF) + ((data[9] & 0xFF) << 8);
        if (vendorId != Manufacture.getDefault().getVendorId()) {
            return;
        }
        byte cid = data[3];
        byte pid = data[4];

        byte[] notifyPara = new byte[10];
        System.arraycopy(data, 10, notifyPara, 0, notifyPara.length);
        // Each listener receives the whole decrypted frame, not just the parameter bytes.
        for (MeshNotifyListener listener : mMeshNotifyListeners) {
            if (listener != null) {
                listener.onMessage(data);
            }
        }
    }

    public interface MeshNotifyListener {
        void onMessage(byte[] data);
    }

    public void register(MeshNotifyListener listener) {
        mMeshNotifyListeners.add(listener);
    }


    public void unRegister(MeshNotifyListener listener) {
        mMeshNotifyListeners.remove(listener);
    }


    /**
     * Callback used by the overloads that take none; it ignores every result.
     */
    private Command.Callback mCommunicationCallBack = new Command.Callback() {

        @Override
        public void error(Peripheral peripheral, Command command, String error) {

        }

        @Override
        public void success(Peripheral peripheral, Command command, Object response) {

        }

        @Override
        public boolean timeout(Peripheral peripheral, Command command) {
            return false;
        }
    };

}
