/*
 * Robolectric tests of the firmware update in OtaActivity, end to end from an FTP listing to the
 * device. setUp writes a random firmware image, a GBK info text and an unrelated file into a
 * temporary folder, serves it with an embedded Apache FtpServer on a free loopback port and
 * publishes host and port as system properties before any screen opens. SimDevice takes over the
 * activity's GATT callback and plays the device side of the OTA service, collecting the data
 * packets and answering with status notifications. Because FTP and OTA work run on other threads,
 * waitFor polls the main looper for up to 15 s; tearDown destroys every opened screen before
 * stopping the server.
 */
package com.ixvonor.wdluo.redwoods.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvonor.wdluo.redwoods.BluetoothMeshService;
import com.ixvonor.wdluo.redwoods.CustomApplication;
import com.ixvonor.wdluo.redwoods.R;
import com.ixvonor.wdluo.redwoods.RedwoodsDevice;
import com.quintic.libota.bleGlobalVariables;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OtaFtpTest {
    private static final String BIN = "RW_T0102.bin";
    /**
     * Written in GBK; the info dialog must show exactly this text, so the activity has to read the
     * file with that charset for the assertion to pass.
     */
    private static final String INFO = "固件版本 1.2\n修正温度显示";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * 20480 bytes filled from seed 7, so the image is the same on every run.
     */
    private final byte[] firmware = new byte[20480];
    private FtpServer server;
    private CustomApplication app;
    /**
     * Every screen opened by open is kept here so tearDown can take it down.
     */
    private final List<ActivityController<OtaActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server's home is the temporary root, so the files are served under rw/light.
        File dir = tmp.newFolder("rw", "light");
        new Random(7).nextBytes(firmware);
        Files.write(new File(dir, BIN).toPath(), firmware);
        Files.write(new File(dir, "RW_T0102.txt").toPath(), INFO.getBytes("GBK"));
        // notes.md is an extra file; firstRow expects exactly one row, so only the firmware pair
        // may become an entry.
        Files.write(new File(dir, "notes.md").toPath(), new byte[] {1});

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the real one is read back after start and put
        // into redwoods.ftp.port.
        listener.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        // The passive data address is loopback too, so the data connections stay on 127.0.0.1.
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("YOUR_FTP_USER");
        user.setPassword("YOUR_FTP_PASSWORD");
        user.setHomeDirectory(tmp.getRoot().getAbsolutePath());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        System.setProperty("redwoods.ftp.host", "127.0.0.1");
        System.setProperty("redwoods.ftp.port", "" + ((DefaultFtpServer) server).getListener("default").getPort());

        app = (CustomApplication) RuntimeEnvironment.getApplication();
        // A real BluetoothMeshService is set up so selectDevice can cache a device in it.
        app.mBluetoothLeService = Robolectric.setupService(BluetoothMeshService.class);
    }

    @After
    public void tearDown() {
        for (ActivityController<OtaActivity> screen : screens) {
            // Each screen is paused, stopped and destroyed before the server goes down.
            screen.pause().stop().destroy();
        }
        server.stop();
        System.clearProperty("redwoods.ftp.host");
        System.clearProperty("redwoods.ftp.port");
    }

    @Test
    public void firmwareFromFtpReachesTheDevice() throws Exception {
        // The device is selected before the screen opens, so the screen connects to it on resume.
        BluetoothDevice ble = selectDevice();
        // the user leaves the screen for a moment while the list loads
        final OtaActivity ota = open().pause().resume().get();
        // SimDevice must be installed on the screen's GATT before the connection change, because
        // it adds the OTA service and takes the callback; metaStatus 0 accepts the update.
        SimDevice device = new SimDevice(ota.mBluetoothGatt, 0);
        shadowOf(ble).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(OtaActivity.STATE_CONNECTED, ota.mConnectionState);

        View row = firstRow(ota);
        // The row shows 0102, taken from the name RW_T0102.bin.
        assertEquals("0102", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        assertEquals(ota.getString(R.string.dfu_sftp_status_list_file_success), ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.infoFirmware).performClick();
        // A progress dialog appears while the info downloads, so the wait skips ProgressDialog and
        // stops at the message dialog.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && !(d instanceof ProgressDialog);
            }
        });
        assertEquals(INFO, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The receiver is registered before the update click so no progress broadcast is missed.
        final List<Integer> progress = recordFtpProgress(ota);
        row.findViewById(R.id.updateFirmware).performClick();
        // Waiting for 100 % means every data packet reached SimDevice.
        final ProgressDialog update = otaDialog(100);
        assertArrayEquals(firmware, device.received.toByteArray());
        // The downloaded image is also saved on external storage under the same name.
        assertArrayEquals(firmware, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), BIN).toPath()));
        int last = -1;
        // Percentages between the downloading and download-success markers must rise strictly and
        // stay at most 100, and the last one must be 100.
        for (int p : progress.subList(progress.indexOf(FTP.PROGRESS_DOWNLOADING) + 1, progress.indexOf(FTP.PROGRESS_DOWNLOAD_SUCCESS))) {
            assertTrue(progress.toString(), p > last && p <= 100);
            last = p;
        }
        assertEquals(progress.toString(), 100, last);
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK ends the progress loop; its last message is handled before the test ends
        shadowOf(Looper.getMainLooper()).idle();
        // Each thread running code of the class of ota.update is joined for up to 5 s and must
        // have ended, which shows OK stops the update loop.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(ota.update.getClass().getName())) {
                    thread.getKey().join(5000);
                    assertFalse(thread.getKey().isAlive());
                }
            }
        }
        // A last idle runs whatever the ended thread posted before the test finishes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firmwareOnStorageGoesStraightToTheDeviceThatMayRefuseIt() throws Exception {
        BluetoothDevice ble = selectDevice();
        // A three-byte image already on storage makes the screen skip the FTP download.
        Files.write(new File(Environment.getExternalStorageDirectory(), BIN).toPath(), new byte[] {1, 2, 3});
        final OtaActivity ota = open().get();
        // metaStatus 3 makes SimDevice answer the meta packet with status 3, which the screen must
        // report as the refusal message waited for below.
        SimDevice device = new SimDevice(ota.mBluetoothGatt, 3);
        shadowOf(ble).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        View row = firstRow(ota);
        final List<Integer> progress = recordFtpProgress(ota);

        row.findViewById(R.id.updateFirmware).performClick();
        otaDialog(-1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
                return message.getText().toString().startsWith("Update Fail: The OTA function is disabled by the server");
            }
        });
        // No data packets reached the device and the progress list is empty, so nothing was
        // downloaded.
        assertEquals(0, device.received.size());
        assertTrue(progress.toString(), progress.isEmpty());
    }

    @Test
    public void missingConnectionAndServerAreTold() throws Exception {
        OtaActivity ota = open().get();
        // No device was selected, so the update click ends in the no-connection toast.
        firstRow(ota).findViewById(R.id.updateFirmware).performClick();
        assertEquals("未能成功连接设备", ShadowToast.getTextOfLatestToast());

        server.stop();
        // A socket bound to a free loopback port and then closed leaves a port with nothing
        // listening, so every later FTP connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        System.setProperty("redwoods.ftp.port", "" + closed.getLocalPort());
        closed.close();
        final String infoFailed = ota.getString(R.string.dfu_sftp_status_download_info_faild);
        firstRow(ota).findViewById(R.id.infoFirmware).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return infoFailed.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        final String failed = ota.getString(R.string.dfu_sftp_status_list_file_faild);
        // A newly opened screen lists the files again and must report that the listing failed.
        open();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return failed.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    // resumed (connecting) and not yet drawn: the device must answer within the screen's 5 s
    private ActivityController<OtaActivity> open() {
        // The controller goes into screens for tearDown and is returned as the last element added.
        screens.add(Robolectric.buildActivity(OtaActivity.class).create().start().postCreate(null).resume());
        return screens.get(screens.size() - 1);
    }

    private BluetoothDevice selectDevice() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice ble = adapter.getRemoteDevice("C0:A2:00:00:00:01");
        // The Context constructor is reached through getDeclaredConstructor with setAccessible,
        // whatever its access.
        Constructor<RedwoodsDevice> ctor = RedwoodsDevice.class.getDeclaredConstructor(Context.class);
        ctor.setAccessible(true);
        RedwoodsDevice dev = ctor.newInstance(app);
        dev.meshAddr = 1L;
        dev.mBleDevice = ble;
        app.mBluetoothLeService.CacheDevice(dev);
        // Index 0 is used as the selected device for the screen.
        app.deviceIndex = 0;
        return ble;
    }

    /**
     * Waits until the list has rows, asserts there is exactly one and builds its view with no
     * recycled view, so clicks on it reach the adapter's listeners.
     */
    private static View firstRow(OtaActivity ota) throws Exception {
        final ListView list = ota.findViewById(R.id.fileListView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        assertEquals(1, list.getAdapter().getCount());
        return list.getAdapter().getView(0, null, list);
    }

    // the OTA progress dialog once it shows the percentage (-1: any)
    private static ProgressDialog otaDialog(final int percent) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof ProgressDialog && "OTA Update".equals(shadowOf(d).getTitle())
                        && (percent < 0 || ((ProgressDialog) d).getProgress() == percent);
            }
        });
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Each FTP_PROGRESS broadcast appends its EXTRA_DATA, or 0 if absent, so phase markers and
     * percentages share one ordered list.
     */
    private static List<Integer> recordFtpProgress(Context context) {
        final List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                progress.add(intent.getIntExtra(FTP.EXTRA_DATA, 0));
            }
        }, new IntentFilter(FTP.FTP_PROGRESS));
        return progress;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Every 20 ms idles the main looper and checks the condition; the extra idle after success
        // runs work posted by the change just seen, and after 15 s the test fails.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("timed out");
    }

    // the device end of the OTA service: takes the meta packet (answering metaStatus), collects the data
    // packets and checks the firmware sum after the last one
    static class SimDevice extends BluetoothGattCallback {
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private final int metaStatus;
        private int size;
        private int sum;

        SimDevice(BluetoothGatt gatt, int metaStatus) {
            this.metaStatus = metaStatus;
            BluetoothGattService service = new BluetoothGattService(bleGlobalVariables.UUID_QUINTIC_OTA_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(bleGlobalVariables.UUID_OTA_DATA_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            notify = new BluetoothGattCharacteristic(bleGlobalVariables.UUID_OTA_NOTIFY_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            service.addCharacteristic(notify);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            // The packet bytes are read before forwarding the write, so they are the ones of this
            // write.
            byte[] p = ch.getValue();
            app.onCharacteristicWrite(gatt, ch, status);
            // Type 1 is the meta packet: bytes 1 to 4 give the size and 5 to 8 the sum, both
            // little-endian, and the reply is type 1 with metaStatus.
            if (p[0] == 1) {
                size = le(p, 1);
                sum = le(p, 5);
                answer(gatt, 1, metaStatus);
            } else if (p[0] == 2) {
                // Type 2 is a data packet: its payload is everything after the three header bytes
                // and before the last byte, so a 20-byte packet adds 16 bytes.
                received.write(p, 3, p.length - 4);
                if (received.size() == size) {
                    // Once size bytes have arrived, the unsigned bytes are summed; at most 20480 ×
                    // 255 = 5222400, which fits an int; status 0 answers a match and 5 a mismatch.
                    int s = 0;
                    for (byte b : received.toByteArray()) {
                        s += b & 0xff;
                    }
                    answer(gatt, 3, s == sum ? 0 : 5);
                }
            }
        }

        /**
         * Sets the notify value to type and status and hands it to the activity's
         * onCharacteristicChanged, as if the device had sent a notification.
         */
        private void answer(BluetoothGatt gatt, int type, int status) {
            notify.setValue(new byte[] {(byte) type, (byte) status});
            app.onCharacteristicChanged(gatt, notify);
        }

        /**
         * Reads four bytes as a little-endian int; 00 50 00 00 gives 0x5000, which is 20480.
         */
        private static int le(byte[] p, int at) {
            return (p[at] & 0xff) | (p[at + 1] & 0xff) << 8 | (p[at + 2] & 0xff) << 16 | (p[at + 3] & 0xff) << 24;
        }
    }
}
