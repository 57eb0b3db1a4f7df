package com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core;

import java.util.UUID;

/**
 * One GATT operation on a named service and characteristic. A Peripheral runs its commands one at a
 * time, each after waiting delay milliseconds.
 */
public final class Command {

    public enum CommandType {
        WRITE,
        WRITE_NO_RESPONSE,
        READ,
        ENABLE_NOTIFY,
        DISABLE_NOTIFY
    }

    public UUID serviceUUID;
    public UUID characteristicUUID;
    public CommandType type;
    /**
     * Used only by WRITE and WRITE_NO_RESPONSE.
     */
    public byte[] data;
    /**
     * For ENABLE_NOTIFY, handed back with every notification of that characteristic until it is
     * disabled or the link is lost.
     */
    public Object tag;
    /**
     * Milliseconds waited after the command is dequeued and before it runs; a negative value
     * counts as 0.
     */
    public int delay;

    public static Command newInstance() {
        return new Command();
    }

    /**
     * Exactly one of the three ends each command. A read's success carries the bytes read; a
     * timeout returning true runs the command again.
     */
    public interface Callback {
        void success(Peripheral peripheral, Command command, Object response);

        void error(Peripheral peripheral, Command command, String errorMsg);

        boolean timeout(Peripheral peripheral, Command command);
    }
}
