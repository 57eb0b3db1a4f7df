package com.ixvonor.wdluo.redwoods.OTAMesh;

/**
 * Cuts a firmware image into 20-byte packets: the packet index (2 bytes, little-endian), 16
 * firmware bytes (the last packet filled with 0xFF) and a CRC-16 of those 18 bytes. The check
 * packet after the last gives the packet count and its complement.
 */
public class OtaPacketParser {

    private static final int DATA_SIZE = 16;

    private byte[] firmware;
    private int total;
    /** Index of the packet last returned by getNextPacket, -1 before the first. */
    int index = -1;
    private int progress;

    public void set(byte[] data) {
        clear();
        progress = 0;
        firmware = data;
        // Packets needed, rounded up: 35 bytes give (35 + 15) / 16 = 3 packets, the last with 3
        // firmware bytes and 13 bytes of 0xFF.
        total = (data.length + DATA_SIZE - 1) / DATA_SIZE;
    }

    /**
     * Drops the packets; the progress stays at the last value reached until the next set.
     */
    public void clear() {
        firmware = null;
        total = 0;
        index = -1;
    }

    public boolean hasNextPacket() {
        return index + 1 < total;
    }

    public int getNextPacketIndex() {
        return index + 1;
    }

    public byte[] getNextPacket() {
        index++;
        byte[] packet = new byte[DATA_SIZE + 4];
        // Indexes above 0xFFFF would lose their high bits here.
        packet[0] = (byte) (index & 0xFF);
        packet[1] = (byte) (index >> 8 & 0xFF);
        int start = index * DATA_SIZE;
        // Precondition: hasNextPacket() is true. Past the last packet, length goes negative and
        // arraycopy throws.
        int length = Math.min(DATA_SIZE, firmware.length - start);
        System.arraycopy(firmware, start, packet, 2, length);
        for (int i = 2 + length; i < DATA_SIZE + 2; i++) {
            packet[i] = (byte) 0xFF;
        }
        // The CRC covers bytes 0-17 (index and data) and is stored little-endian in bytes 18-19.
        int crc = crc16(packet, DATA_SIZE + 2);
        packet[DATA_SIZE + 2] = (byte) (crc & 0xFF);
        packet[DATA_SIZE + 3] = (byte) (crc >> 8 & 0xFF);
        return packet;
    }

    public byte[] getCheckPacket() {
        // After the last packet this equals total. For 3 packets the bytes are 03 00 FC FF.
        int count = getNextPacketIndex();
        return new byte[]{(byte) (count & 0xFF), (byte) (count >> 8 & 0xFF),
                (byte) (~count & 0xFF), (byte) (~count >> 8 & 0xFF)};
    }

    /**
     * Percent of the packets sent, as of the last invalidateProgress.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Recomputes the percent; true when it changed.
     */
    public boolean invalidateProgress() {
        // No firmware set. Returning here also avoids dividing by zero.
        if (total == 0) {
            return false;
        }
        // Integer percent: with 1 of 3 packets sent, 1 * 100 / 3 = 33.
        int percent = getNextPacketIndex() * 100 / total;
        if (percent == progress) {
            return false;
        }
        progress = percent;
        return true;
    }

    /**
     * CRC-16 with the reflected polynomial 0xA001, starting at 0xFFFF.
     */
    static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
