/*
 * Sends a firmware update over BLE as a chain of commands on the device's OTA characteristic, each
 * step started from the callback of the one before. startOta loads the file into memory, gives it
 * to an OtaPacketParser and writes the first packet. Each acknowledged write leads to the next
 * packet, either at once or through a delayed task on mDelayHandler, with a read-back at every
 * section boundary. When the parser runs out, a check packet is written and then read, and that
 * read reports success however it ends. Any other error resets the state and reports failure to
 * the single OtaCaller.
 */
package com.ixvonor.wdluo.redwoods.OTAMesh;

import android.os.Handler;
import android.util.Log;

import com.ixvonor.wdluo.redwoods.meshble.communication.CommunicationMgr;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.Command;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.Peripheral;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor.Manufacture;
import com.ixvonor.wdluo.redwoods.meshble.util.Arrays;
import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class OtaProcessor {
    public static final int OTA_SUCCESS = 71;
    public static final int OTA_FAILURE = 72;
    public static final int OTA_PROGRESS = 73;

    private static final int TAG_OTA_WRITE = 501;
    private static final int TAG_OTA_LAST = 502;
    private static final int TAG_OTA_READ = 503;
    private static final int TAG_OTA_CHECK = 504;
    private static final int TAG_OTA_FIRST = 505;

    private AtomicBoolean isPushing = new AtomicBoolean(false);
    private OtaCaller mOtaCaller;
    private byte[] firmware;
    /**
     * A Handler built without a Looper argument binds to the looper of the thread that constructs
     * it, so the delayed otaTask runs on that thread.
     */
    private final Handler mDelayHandler = new Handler();
    private OtaPacketParser otaPacketParser = new OtaPacketParser();
    /**
     * While this is above zero, success callbacks are ignored; resetOta sets it back to zero.
     */
    private AtomicInteger normalCnt = new AtomicInteger(0);

    private final Command.Callback otaCallback = new OtaCommandCallback();
    private final Runnable otaTask = new OtaRunnable();

    public interface OtaCaller {
        void onCallback(int type);
    }

    public void setOtaCaller(OtaProcessor.OtaCaller caller) {
        this.mOtaCaller = caller;
    }

    // At each section boundary, read back from the device before writing further packets
    private boolean validateOta() {
        int sectionSize = Manufacture.getDefault().getOtaSize();
        Log.d(Strings.TAG(this), "section Size " + sectionSize);
        int sentPackets = otaPacketParser.getNextPacketIndex();
        // Counts 16 bytes per sent packet. With a section size of 1024 the read fires after 64
        // packets (64 × 16 = 1024), then after 128, and so on. Returning true means the next
        // packet waits for that read's callback instead of being sent now.
        int byteLength = sentPackets * 16;
        Log.d(Strings.TAG(this), "ota onCommandSampled byte length : " + byteLength);
        if (byteLength > 0 && byteLength % sectionSize == 0) {
            Log.d(Strings.TAG(this), "onCommandSampled ota read packet " + otaPacketParser.getNextPacketIndex());

            Manufacture mf = Manufacture.getDefault();
            UUID serviceUUID = mf.getUUID(Manufacture.UUIDType.SERVICE);
            UUID otaUUID = mf.getUUID(Manufacture.UUIDType.OTA);

            Command command = Command.newInstance();
            command.serviceUUID = serviceUUID;
            command.characteristicUUID = otaUUID;
            command.type = Command.CommandType.READ;
            command.tag = TAG_OTA_READ;
            sendCommand(otaCallback, command);
            return true;
        }

        return false;
    }

    public void startOta(String otaFile) {
        Log.d(Strings.TAG(this), "Start OTA");
        readFirmware(otaFile);
        if (firmware == null) {
            dispatchMsg(OTA_FAILURE);
            return;
        }
        // The reset must come before parser.set, because resetOta clears the parser and cancels
        // any task still pending from an earlier run.
        resetOta();
        otaPacketParser.set(firmware);
        this.isPushing.set(true);
        // Only the first packet is sent here; every later step is started from OtaCommandCallback.
        sendNextOtaPacketCommand();
    }

    private void readFirmware(String otaFile) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(otaFile);
            // The buffer size comes from available(), and one read call fills it. On IOException,
            // firmware is null.
            int len = inputStream.available();
            firmware = new byte[len];
            inputStream.read(firmware);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            firmware = null;
        }
    }

    private void resetOta() {
        normalCnt.set(0);
        this.isPushing.set(false);
        mDelayHandler.removeCallbacksAndMessages(null);
        mDelayHandler.removeCallbacks(otaTask);
        otaPacketParser.clear();
    }

    public int getOtaProgress() {
        return otaPacketParser.getProgress();
    }

    /**
     * Writes the parser's next packet without response, or the check packet once no packets are
     * left. The tag decides which branch the callback takes next. Returns true only when the check
     * packet is sent.
     */
    private boolean sendNextOtaPacketCommand() {
        Log.w(Strings.TAG(this), "sendNextOtaPacketCommand");
        boolean lastPacket = false;
        Manufacture mf = Manufacture.getDefault();
        UUID serviceUUID = mf.getUUID(Manufacture.UUIDType.SERVICE);
        UUID otaUUID = mf.getUUID(Manufacture.UUIDType.OTA);

        Command command = Command.newInstance();
        command.serviceUUID = serviceUUID;
        command.characteristicUUID = otaUUID;
        command.type = Command.CommandType.WRITE_NO_RESPONSE;

        if (otaPacketParser.hasNextPacket()) {
            command.data = otaPacketParser.getNextPacket();
            // Tagged FIRST when the parser's index reads 0 after taking the packet, which makes
            // the callback wait a fixed 300 ms before the next step.
            if (otaPacketParser.index == 0)
                command.tag = TAG_OTA_FIRST;
            else
                command.tag = TAG_OTA_WRITE;
        } else {
            command.data = otaPacketParser.getCheckPacket();
            command.tag = TAG_OTA_LAST;
            lastPacket = true;
        }
        sendCommand(otaCallback, command);
        return lastPacket;
    }

    /**
     * Reads the OTA characteristic with zero delay. The callbacks treat this read's success, error
     * and timeout all as a finished update.
     */
    private void sendOtaCheckPacket() {
        Manufacture mf = Manufacture.getDefault();
        UUID serviceUUID = mf.getUUID(Manufacture.UUIDType.SERVICE);
        UUID otaUUID = mf.getUUID(Manufacture.UUIDType.OTA);

        Command command = Command.newInstance();
        command.serviceUUID = serviceUUID;
        command.characteristicUUID = otaUUID;
        command.type = Command.CommandType.READ;
        command.tag = TAG_OTA_CHECK;
        command.delay = 0;
        sendCommand(otaCallback, command);
    }

    private boolean sendCommand(Command.Callback callback, Command command) {
        CommunicationMgr.getInstance().getmCommunication().hardWareSend(callback, command);
        return true;
    }

    private void setOtaProgressChanged() {
        // Notifies the caller only when invalidateProgress returns true, not on every acknowledged
        // packet.
        if (otaPacketParser.invalidateProgress()) {
            dispatchMsg(OTA_PROGRESS);
        }
    }

    void dispatchMsg(int msg) {
        // The caller runs synchronously inside this call; if no caller is set, the message is
        // dropped.
        if (mOtaCaller != null)
            mOtaCaller.onCallback(msg);
    }

    /**
     * Moves the update on according to the command tag. FIRST posts the task after 300 ms. WRITE
     * sends the next packet now or after the device's OTA delay. READ sends the next packet, LAST
     * starts the check read, and CHECK finishes with success.
     */
    private final class OtaCommandCallback implements Command.Callback {
        @Override
        public void success(Peripheral peripheral, Command command, Object response) {
            if (normalCnt.get() > 0) {
                return;
            }
            if (command.tag.equals(TAG_OTA_FIRST)) {
                mDelayHandler.postDelayed(otaTask, 300);
                setOtaProgressChanged();
            } else if (command.tag.equals(TAG_OTA_WRITE)) {
                int otaDelay = Manufacture.getDefault().getOtaDelay();
                if (otaDelay <= 0) {
                    // With no delay configured, the boundary read or the next write is issued
                    // inside this callback.
                    if (!validateOta())
                        sendNextOtaPacketCommand();
                } else {
                    mDelayHandler.postDelayed(otaTask, otaDelay);
                }
                setOtaProgressChanged();
            } else if (command.tag.equals(TAG_OTA_READ)) {
                byte[] data = (byte[]) response;
                Log.d(Strings.TAG(OtaProcessor.this), "read response : " + Arrays.bytesToString(data));
                sendNextOtaPacketCommand();
            } else if (command.tag.equals(TAG_OTA_CHECK)) {
                byte[] data = (byte[]) response;
                Log.d(Strings.TAG(OtaProcessor.this), "last read packet response : " + Arrays.bytesToString(data));

                // State is reset before the callbacks fire, so a startOta called from inside the
                // success callback begins from a cleared parser and handler.
                resetOta();
                setOtaProgressChanged();
                dispatchMsg(OTA_SUCCESS);
            } else if (command.tag.equals(TAG_OTA_LAST)) {
                sendOtaCheckPacket();
            }
        }

        @Override
        public void error(Peripheral peripheral, Command command, String errorMessage) {
            Log.d(Strings.TAG(OtaProcessor.this), "error packet : " + Arrays.bytesToHexString(command.data, ":"));
            // An error on CHECK counts as success, as its timeout does. An error on any other tag
            // resets the state and reports failure.
            if (command.tag.equals(TAG_OTA_CHECK)) {
                Log.d(Strings.TAG(OtaProcessor.this), "last read packet response error : ");
                resetOta();
                setOtaProgressChanged();
                dispatchMsg(OTA_SUCCESS);
            } else {
                resetOta();
                dispatchMsg(OTA_FAILURE);
            }
        }

        @Override
        public boolean timeout(Peripheral peripheral, Command command) {
            // Returns the retry flag, which is true only for WRITE and FIRST timeouts; those are
            // just logged here. A READ timeout skips the read-back and goes on to the next packet,
            // and a CHECK timeout completes the update.
            boolean retry = true;
            if (command.tag.equals(TAG_OTA_CHECK)) {
                Log.d(Strings.TAG(OtaProcessor.this), "last read packet response timeout : ");
                resetOta();
                setOtaProgressChanged();
                dispatchMsg(OTA_SUCCESS);
                retry = false;
            } else if (command.tag.equals(TAG_OTA_READ)) {
                sendNextOtaPacketCommand();
                retry = false;
            } else if (command.tag.equals(TAG_OTA_WRITE) || command.tag.equals(TAG_OTA_FIRST)) {
                String packet = Arrays.bytesToHexString(command.data, ":");
                Log.d(Strings.TAG(OtaProcessor.this), "timeout ota write : " + packet);
            } else {
                retry = false;
            }

            return retry;
        }
    }

    /**
     * Posted by the handler after the first write and after delayed writes. It repeats the
     * section-boundary check before sending, just as the undelayed path does.
     */
    private final class OtaRunnable implements Runnable {
        @Override
        public void run() {
            if (!validateOta())
                sendNextOtaPacketCommand();
        }
    }
}
