// A small working stand-in for the OTA library's otaManager (written from OtaActivity's calls): sends a
// firmware file to the device over GATT through a BluetoothLeInterface.
//
// Packets written to UUID_OTA_DATA_CHARACTERISTIC (numbers little-endian):
//   meta: 0x01, firmware size (4 bytes), sum of all firmware bytes (4 bytes)
//   data: 0x02, packet index (2 bytes), up to 16 firmware bytes, sum of those bytes (1 byte)
// The next packet goes when the last write completed (notifyWriteDataCompleted).
// The device answers on UUID_OTA_NOTIFY_CHARACTERISTIC with two bytes, packet type and status:
//   0x01 status: answer to the meta packet, 0x02 status: a data packet refused,
//   0x03 status: the whole firmware checked after the last packet.
// Status 0 is success, status n > 0 is otaResult.values()[n] (checksum, length, not supported, size, verify).
package com.quintic.libota;

import com.quintic.libota.bleGlobalVariables.otaResult;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class otaManager {
    private static final int PAYLOAD_SIZE = 16;
    private static final long META_TIMEOUT_MS = 5000;
    private static final long DATA_TIMEOUT_MS = 5000;
    private static final int DEVICE_STATUS_LAST = otaResult.OTA_RESULT_FW_VERIFY_ERROR.ordinal();

    private final Object lock = new Object();
    private Thread worker;
    private boolean running;
    private otaResult state = otaResult.OTA_RESULT_SUCCESS;
    private boolean writeDone;
    private boolean metaAccepted;
    private boolean verified;
    private int totalBytes;
    private int sentBytes;
    private long startTime;
    private long endTime;

    public otaResult otaStart(String filepath, BluetoothLeInterface bleInterface) {
        final byte[] firmware;
        try {
            firmware = readFile(filepath);
        } catch (IOException e) {
            return otaResult.OTA_RESULT_OPEN_FIRMWAREFILE_ERROR;
        }
        if (firmware.length == 0) {
            return otaResult.OTA_RESULT_FW_SIZE_ERROR;
        }
        otaStop();
        synchronized (lock) {
            running = true;
            state = otaResult.OTA_RESULT_SUCCESS;
            metaAccepted = false;
            verified = false;
            totalBytes = firmware.length;
            sentBytes = 0;
            startTime = System.currentTimeMillis();
            endTime = 0;
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    transfer(firmware, bleInterface);
                }
            });
        }
        worker.start();
        return otaResult.OTA_RESULT_SUCCESS;
    }

    // the gatt reported the last write as completed
    public void notifyWriteDataCompleted() {
        synchronized (lock) {
            writeDone = true;
            lock.notifyAll();
        }
    }

    // an answer from the device
    public void otaGetResult(byte[] answer) {
        synchronized (lock) {
            if (!running) {
                return;
            }
            int status = answer != null && answer.length == 2 ? answer[1] & 0xff : -1;
            otaResult result = status == 0 ? otaResult.OTA_RESULT_SUCCESS
                    : status > 0 && status <= DEVICE_STATUS_LAST ? otaResult.values()[status]
                    : otaResult.OTA_RESULT_RECEIVED_INVALID_PACKET;
            if (result != otaResult.OTA_RESULT_SUCCESS) {
                fail(result);
            } else if (answer[0] == 0x01) {
                metaAccepted = true;
            } else if (answer[0] == 0x03) {
                verified = true;
                running = false;
                endTime = System.currentTimeMillis();
            } else if (answer[0] != 0x02) {
                fail(otaResult.OTA_RESULT_RECEIVED_INVALID_PACKET);
            }
            lock.notifyAll();
        }
    }

    // info[0] percent, info[1] bytes per second, info[2] elapsed seconds
    public otaResult otaGetProcess(int[] info) {
        synchronized (lock) {
            long elapsed = (endTime != 0 ? endTime : System.currentTimeMillis()) - startTime;
            info[0] = totalBytes == 0 ? 0 : verified ? 100 : Math.min(99, (int) (100L * sentBytes / totalBytes));
            info[1] = elapsed <= 0 ? 0 : (int) (sentBytes * 1000L / elapsed);
            info[2] = (int) (elapsed / 1000);
            return state;
        }
    }

    public void otaStop() {
        Thread t;
        synchronized (lock) {
            running = false;
            if (endTime == 0) {
                endTime = System.currentTimeMillis();
            }
            t = worker;
            worker = null;
            lock.notifyAll();
        }
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
        }
    }

    private void transfer(byte[] firmware, BluetoothLeInterface ble) {
        int sum = 0;
        for (byte b : firmware) {
            sum += b & 0xff;
        }
        byte[] meta = new byte[9];
        meta[0] = 0x01;
        putInt(meta, 1, firmware.length);
        putInt(meta, 5, sum);
        if (!send(ble, meta)) {
            failIfRunning(otaResult.OTA_RESULT_SEND_META_ERROR);
            return;
        }
        if (!await(true, META_TIMEOUT_MS)) {
            failIfRunning(otaResult.OTA_RESULT_META_RESPONSE_TIMEOUT);
            return;
        }
        for (int offset = 0, index = 0; offset < firmware.length; offset += PAYLOAD_SIZE, index++) {
            int len = Math.min(PAYLOAD_SIZE, firmware.length - offset);
            byte[] packet = new byte[len + 4];
            packet[0] = 0x02;
            packet[1] = (byte) index;
            packet[2] = (byte) (index >> 8);
            int packetSum = 0;
            for (int i = 0; i < len; i++) {
                packet[3 + i] = firmware[offset + i];
                packetSum += firmware[offset + i];
            }
            packet[len + 3] = (byte) packetSum;
            synchronized (lock) {
                sentBytes += len;
            }
            if (!send(ble, packet)) {
                failIfRunning(otaResult.OTA_RESULT_DATA_RESPONSE_TIMEOUT);
                return;
            }
        }
        if (!await(false, DATA_TIMEOUT_MS)) {
            failIfRunning(otaResult.OTA_RESULT_DATA_RESPONSE_TIMEOUT);
        }
    }

    // writes one packet and waits for its completion; false when stopped, failed or timed out
    private boolean send(BluetoothLeInterface ble, byte[] packet) {
        long deadline = System.currentTimeMillis() + DATA_TIMEOUT_MS;
        synchronized (lock) {
            writeDone = false;
        }
        // a busy gatt refuses the write: try again until the deadline
        while (!ble.writeData(packet)) {
            if (!pause(deadline, 20)) {
                return false;
            }
        }
        synchronized (lock) {
            while (running && !writeDone) {
                if (!pause(deadline, deadline - System.currentTimeMillis())) {
                    return false;
                }
            }
            return running;
        }
    }

    // waits for the meta answer (meta true) or the final check; false when stopped, failed or timed out
    private boolean await(boolean meta, long timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (lock) {
            while (running && !(meta ? metaAccepted : verified)) {
                if (!pause(deadline, deadline - System.currentTimeMillis())) {
                    return false;
                }
            }
            return meta ? running : verified;
        }
    }

    private boolean pause(long deadline, long millis) {
        if (millis <= 0 || System.currentTimeMillis() >= deadline) {
            return false;
        }
        synchronized (lock) {
            if (!running) {
                return false;
            }
            try {
                lock.wait(Math.min(millis, deadline - System.currentTimeMillis()) + 1);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    private void failIfRunning(otaResult result) {
        synchronized (lock) {
            if (running) {
                fail(result);
            }
        }
    }

    private void fail(otaResult result) {
        state = result;
        running = false;
        endTime = System.currentTimeMillis();
    }

    private static void putInt(byte[] buf, int at, int value) {
        for (int i = 0; i < 4; i++) {
            buf[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static byte[] readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
