package com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor;

/**
 * First byte of the login exchange on the pair characteristic.
 */
public enum Opcode {
    /**
     * getValue gives the raw byte written at the start of the exchange.
     */
    BLE_GATT_OP_PAIR_ENC_REQ((byte) 0x0C),
    BLE_GATT_OP_PAIR_ENC_FAIL((byte) 0x0E);

    /**
     * Stored as a byte so it can be placed into a packet directly.
     */
    private final byte value;

    Opcode(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
