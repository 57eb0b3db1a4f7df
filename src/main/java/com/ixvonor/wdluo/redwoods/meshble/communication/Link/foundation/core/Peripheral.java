/*
 * Drives one BLE device from disconnected through connecting and connected to ready. connect opens
 * the link, the connected event starts service discovery, and successful discovery allows
 * commands. Every GATT callback is reposted to a main-thread Handler, and the state, current
 * command, queue and notify tags are shared under the object's lock. At most one command is
 * current. It starts after its delay and ends by its GATT result, a refusal, a timeout or link
 * loss, and then the next one starts. onLinkLost alone returns the state to disconnected and fails
 * every pending command.
 */
package com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One remote GATT device: connect, discover services, disconnect, and commands run one at a time
 * in the order sent. GATT callbacks arrive on a binder thread, so everything is handled on the main
 * thread. Subclasses hear of the link through the protected on... methods.
 */
public class Peripheral {

    /**
     * Milliseconds from connect until services must be discovered; the timer is only cancelled in
     * onServicesDiscovered, so it covers both connecting and discovery.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * Milliseconds a started command may wait for its result before the callback's timeout decides
     * between running it again and dropping it.
     */
    private static final int COMMAND_TIMEOUT = 10000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * mState moves forward from disconnected to connecting, connected and ready, and goes back to
     * disconnected only through onLinkLost.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_READY = 3;

    protected final BluetoothDevice device;
    private final byte[] macBytes;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The live GATT handle, or null once the link is dropped; callbacks compare their gatt with it
     * to ignore events from a handle already let go.
     */
    private BluetoothGatt mGatt;
    private int mState = STATE_DISCONNECTED;

    private final LinkedList<CommandContext> mCommandQueue = new LinkedList<>();
    /**
     * The command started or waiting out its delay; while it is non-null startNextCommand does
     * nothing, which keeps commands strictly one at a time.
     */
    private CommandContext mCurrent;
    /** Tag of the ENABLE_NOTIFY command per characteristic, handed on with its notifications. */
    private final Map<UUID, Object> mNotifyTags = new HashMap<>();

    private static final class CommandContext {
        final Command.Callback callback;
        final Command command;

        CommandContext(Command.Callback callback, Command command) {
            this.callback = callback;
            this.command = command;
        }
    }

    public Peripheral(BluetoothDevice device) {
        this.device = device;
        // Over the air the address travels least significant byte first.
        String[] parts = device.getAddress().split(":");
        // Example: address 01:02:03:04:05:06 gives the bytes 06 05 04 03 02 01, each pair parsed
        // as hex into the mirrored index.
        macBytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            macBytes[parts.length - 1 - i] = (byte) Integer.parseInt(parts[i], 16);
        }
    }

    public String getMacAddress() {
        return device.getAddress();
    }

    public byte[] getMacBytes() {
        return macBytes.clone();
    }

    /**
     * Does nothing while a link is up or being made. A link not ready within CONNECT_TIMEOUT is
     * dropped, which reports onDisconnect.
     */
    public void connect(Context context) {
        synchronized (this) {
            if (mState != STATE_DISCONNECTED) {
                return;
            }
            // The state is set inside the lock before connectGatt, so a second connect racing this
            // one sees connecting and returns.
            mState = STATE_CONNECTING;
            mGatt = device.connectGatt(context, false, mGattCallback);
        }
        // A null handle means the link never started; onLinkLost resets the state to disconnected
        // and reports onDisconnect.
        if (mGatt == null) {
            onLinkLost();
            return;
        }
        mHandler.postDelayed(mConnectTimeoutRunnable, CONNECT_TIMEOUT);
    }

    /**
     * Closes the link at once and reports onDisconnect; commands still pending end in error.
     */
    public void disconnect() {
        BluetoothGatt gatt;
        synchronized (this) {
            if (mState == STATE_DISCONNECTED) {
                return;
            }
            gatt = mGatt;
            // Clearing mGatt before closing makes the gatt != mGatt checks discard any later
            // callback from this handle, so the loss is reported once, by onLinkLost below.
            mGatt = null;
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        onLinkLost();
    }

    /**
     * False until services are discovered. Otherwise the command is queued behind the others.
     */
    public boolean sendCommand(Command.Callback callback, Command command) {
        synchronized (this) {
            // runCommand looks characteristics up in the discovered services, hence the ready
            // check; a null callback is allowed, a null command is not.
            if (mState != STATE_READY || command == null) {
                return false;
            }
            mCommandQueue.add(new CommandContext(callback, command));
        }
        startNextCommand();
        return true;
    }

    protected void onConnect() {
    }

    protected void onDisconnect() {
    }

    protected void onServicesDiscovered(List<BluetoothGattService> services) {
    }

    protected void onNotify(byte[] data, UUID serviceUUID, UUID characteristicUUID, Object tag) {
    }

    private void onLinkLost() {
        // Pending commands are collected under the lock and failed after it is released, so user
        // callbacks run without the lock held.
        List<CommandContext> dropped = new ArrayList<>();
        synchronized (this) {
            mState = STATE_DISCONNECTED;
            mGatt = null;
            if (mCurrent != null) {
                dropped.add(mCurrent);
                mCurrent = null;
            }
            dropped.addAll(mCommandQueue);
            mCommandQueue.clear();
            mNotifyTags.clear();
        }
        // Removing all three runnables keeps a pending connect timeout, delayed command start or
        // command timeout from acting on the dropped link.
        mHandler.removeCallbacks(mConnectTimeoutRunnable);
        mHandler.removeCallbacks(mRunCommandRunnable);
        mHandler.removeCallbacks(mCommandTimeoutRunnable);
        for (CommandContext context : dropped) {
            if (context.callback != null) {
                context.callback.error(this, context.command, "disconnected");
            }
        }
        onDisconnect();
    }

    private void startNextCommand() {
        synchronized (this) {
            if (mCurrent != null || mCommandQueue.isEmpty()) {
                return;
            }
            // mCurrent is claimed at once, before the delay passes, so commands sent meanwhile
            // queue behind it; a negative delay counts as zero.
            mCurrent = mCommandQueue.poll();
            mHandler.postDelayed(mRunCommandRunnable, Math.max(0, mCurrent.command.delay));
        }
    }

    private void runCommand() {
        CommandContext context;
        BluetoothGatt gatt;
        synchronized (this) {
            context = mCurrent;
            gatt = mGatt;
        }
        // Nothing to do when the link was lost during the delay, since onLinkLost has already
        // failed the command.
        if (context == null || gatt == null) {
            return;
        }
        // The timeout is armed before any early exit; commandCompleted removes it again on every
        // path that ends the command here.
        mHandler.postDelayed(mCommandTimeoutRunnable, COMMAND_TIMEOUT);
        Command command = context.command;
        BluetoothGattService service = gatt.getService(command.serviceUUID);
        BluetoothGattCharacteristic characteristic = service == null ? null
                : service.getCharacteristic(command.characteristicUUID);
        if (characteristic == null) {
            commandCompleted(context, null, "no characteristic " + command.characteristicUUID);
            return;
        }
        boolean started;
        switch (command.type) {
            case WRITE:
            case WRITE_NO_RESPONSE:
                characteristic.setWriteType(command.type == Command.CommandType.WRITE
                        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                characteristic.setValue(command.data);
                started = gatt.writeCharacteristic(characteristic);
                break;
            case READ:
                started = gatt.readCharacteristic(characteristic);
                break;
            default:
                boolean enable = command.type == Command.CommandType.ENABLE_NOTIFY;
                started = gatt.setCharacteristicNotification(characteristic, enable);
                if (started) {
                    synchronized (this) {
                        if (enable) {
                            // The tag is recorded as soon as the local switch succeeds, so
                            // notifications arriving before the descriptor write finishes already
                            // carry it.
                            mNotifyTags.put(characteristic.getUuid(), command.tag);
                        } else {
                            mNotifyTags.remove(characteristic.getUuid());
                        }
                    }
                    // The device is told through its client configuration descriptor when it has
                    // one; otherwise the local switch is all there is.
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                    if (descriptor != null) {
                        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        started = gatt.writeDescriptor(descriptor);
                    } else {
                        // Completion is posted instead of called, so runCommand returns before the
                        // next command starts; started stays true, so no refusal follows.
                        postCompleted(context, null, null);
                    }
                }
                break;
        }
        if (!started) {
            // A refused start completes at once with an error, which also cancels the timeout and
            // moves on to the next command.
            commandCompleted(context, null, command.type + " refused on " + command.characteristicUUID);
        }
    }

    /**
     * Ignores a result for a command that is no longer the current one (timed out or dropped).
     */
    private void commandCompleted(CommandContext context, byte[] response, String error) {
        synchronized (this) {
            if (context == null || context != mCurrent) {
                return;
            }
            mCurrent = null;
        }
        mHandler.removeCallbacks(mCommandTimeoutRunnable);
        if (context.callback != null) {
            if (error == null) {
                context.callback.success(this, context.command, response);
            } else {
                context.callback.error(this, context.command, error);
            }
        }
        // The callbacks above run with mCurrent already cleared, so a sendCommand made inside them
        // can already start the next queued command.
        startNextCommand();
    }

    private void postCompleted(final CommandContext context, final byte[] response, final String error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                commandCompleted(context, response, error);
            }
        });
    }

    private void postGattResult(BluetoothGatt gatt, int status, byte[] response) {
        CommandContext context;
        synchronized (this) {
            // A result from a handle that is no longer current is dropped; otherwise it applies to
            // whichever command is current when it arrives.
            if (gatt != mGatt) {
                return;
            }
            context = mCurrent;
        }
        // Any status other than GATT_SUCCESS becomes the error text; a status of 5, for example,
        // gives "gatt status 5".
        postCompleted(context, response, status == BluetoothGatt.GATT_SUCCESS ? null : "gatt status " + status);
    }

    private void onConnectionStateChange(BluetoothGatt gatt, int newState) {
        // Events from an old handle are ignored, including any disconnect event after a local
        // disconnect, which has already reported the loss.
        if (gatt != mGatt) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            synchronized (this) {
                // Only the first connected event while connecting counts; a repeat while connected
                // or ready is ignored.
                if (mState != STATE_CONNECTING) {
                    return;
                }
                mState = STATE_CONNECTED;
            }
            Log.d(Strings.TAG(this), "connected " + getMacAddress());
            onConnect();
            // If discovery cannot even start, the link is dropped rather than left connected
            // without services.
            if (!gatt.discoverServices()) {
                disconnect();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d(Strings.TAG(this), "disconnected " + getMacAddress());
            // A loss not asked for here closes the handle, then fails pending commands and reports
            // onDisconnect.
            gatt.close();
            onLinkLost();
        }
    }

    private void onServicesDiscovered(BluetoothGatt gatt, int status) {
        synchronized (this) {
            if (gatt != mGatt || mState != STATE_CONNECTED) {
                return;
            }
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            disconnect();
            return;
        }
        // Cancelled only now that discovery succeeded; a failed discovery above disconnects
        // instead.
        mHandler.removeCallbacks(mConnectTimeoutRunnable);
        synchronized (this) {
            // Ready is set before subclasses hear of the services, so they may send commands from
            // onServicesDiscovered.
            mState = STATE_READY;
        }
        onServicesDiscovered(gatt.getServices());
    }

    private final Runnable mConnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(Strings.TAG(Peripheral.this), "connect timeout " + getMacAddress());
            disconnect();
        }
    };

    private final Runnable mRunCommandRunnable = new Runnable() {
        @Override
        public void run() {
            runCommand();
        }
    };

    private final Runnable mCommandTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            CommandContext context;
            synchronized (Peripheral.this) {
                context = mCurrent;
                mCurrent = null;
            }
            if (context == null) {
                return;
            }
            // With no callback the command is dropped. A retry goes to the head of the queue, so
            // it runs before commands sent after it, and it waits its own delay again.
            boolean retry = context.callback != null && context.callback.timeout(Peripheral.this, context.command);
            if (retry) {
                synchronized (Peripheral.this) {
                    mCommandQueue.addFirst(context);
                }
            }
            startNextCommand();
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Peripheral.this.onConnectionStateChange(gatt, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Peripheral.this.onServicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            postGattResult(gatt, status, null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Copied on the binder thread before posting, so success receives the bytes this read
            // returned.
            byte[] value = characteristic.getValue();
            postGattResult(gatt, status, value == null ? null : value.clone());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            postGattResult(gatt, status, null);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            final byte[] data = value == null ? null : value.clone();
            final UUID serviceUUID = characteristic.getService().getUuid();
            final UUID characteristicUUID = characteristic.getUuid();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Object tag;
                    synchronized (Peripheral.this) {
                        if (gatt != mGatt) {
                            return;
                        }
                        // The tag of the ENABLE_NOTIFY command last run on this characteristic, or
                        // null when there was none or notifications were disabled since.
                        tag = mNotifyTags.get(characteristicUUID);
                    }
                    onNotify(data, serviceUUID, characteristicUUID, tag);
                }
            });
        }
    };
}
