package com.ixvonor.wdluo.redwoods;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvonor.wdluo.redwoods.OTAMesh.FileSelectActivity;
import com.ixvonor.wdluo.redwoods.OTAMesh.OTAMeshActivity;
import com.ixvonor.wdluo.redwoods.OTAMesh.OtaProcessor;
import com.ixvonor.wdluo.redwoods.meshble.communication.CommunicationMgr;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.Communication;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.DeviceCollections;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor.Manufacture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The mesh link and mesh OTA: scan filter, login handshake, encrypted commands and
 * notifications, then a firmware file sent from OTAMeshActivity. The link lives in process-wide
 * singletons, so this class asks for a Robolectric sandbox of its own (the instrumented package
 * named exists only to tell the sandboxes apart) and only one test brings the link up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixvonor.wdluo.redwoods.sandbox.meshlink")
public class MeshLinkTest {

    @Test
    public void linkCarriesEncryptedTrafficAndFirmware() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MeshSensorSim sim = new MeshSensorSim(context);
        // The first login gets a wrong device proof, so the link must come down and be retried.
        sim.wrongProof = true;
        Robolectric.setupService(BluetoothMeshService.class).initialize();
        // Runs the work the service has posted on the main looper before any advert is offered.
        MeshSensorSim.advance(0);
        Communication communication = CommunicationMgr.getInstance().getmCommunication();
        byte[] params = {0x10, 0x01};
        assertFalse("refused before login", communication.sendCommand((byte) 0x2A, 0xFFFF, params, false, 0));

        // Only adverts with the maker's vendor id and the factory mesh name are kept.
        sim.advertise("other_mesh", 0x0211);
        // Right name but a foreign vendor id: this advert is dropped as well.
        sim.advertise(Manufacture.getDefault().getFactoryName(), 0x1234);
        // While no advert has been kept, the sensor list is null, not empty.
        assertNull(DeviceCollections.getInstance().getSensors());
        sim.advertise();
        assertEquals(1, DeviceCollections.getInstance().getSensors().size());

        // A wrong device proof ends the link; the sensor is scanned for and tried again.
        MeshSensorSim.advance(2000);
        // The app's proof is judged apart from the device's: it is right even though the login
        // fails.
        assertTrue("the app's own proof", sim.appProofOk);
        assertEquals(1, sim.gatts.size());
        assertTrue(shadowOf(sim.gatts.get(0)).isClosed());
        assertFalse(communication.sendCommand((byte) 0x2A, 0xFFFF, params, false, 0));
        // Gives the closed link time to go and the scan to start again before the next advert.
        MeshSensorSim.advance(2000);

        // A login read the sensor never answers times out and ends the link as well.
        sim.silentLogin = true;
        sim.advertise();
        MeshSensorSim.advance(2000);
        assertEquals(2, sim.gatts.size());
        // Longer than the login read may wait, so the timeout fires and closes the second link.
        MeshSensorSim.advance(10000);
        assertTrue(shadowOf(sim.gatts.get(1)).isClosed());
        MeshSensorSim.advance(2000);
        sim.silentLogin = false;
        sim.wrongProof = false;
        sim.advertise();
        MeshSensorSim.advance(2000);
        // A third link means each failed login led to a fresh connection.
        assertEquals(3, sim.gatts.size());
        assertFalse(shadowOf(sim.gatt).isClosed());
        assertTrue("notifications enabled", sim.notifyEnabled);
        // The first write to the notify characteristic is the single byte 0x01.
        assertArrayEquals(new byte[]{0x01}, sim.statusWrites.get(0));

        // Commands go out encrypted; the sensor's decryption gives back the frame.
        assertTrue(communication.sendCommand((byte) 0x2A, 0x0102, params, false, 0));
        MeshSensorSim.advance(0);
        byte[] sent = shadowOf(sim.gatt).getLatestWrittenBytes();
        byte[] frame = sim.commands.get(0);
        // Opcode 0x2A comes back as 0xEA, that is with its top two bits set (0x2A | 0xC0).
        assertEquals((byte) 0xEA, frame[7]);
        // Address 0x0102 low byte first, the opcode, 0x11 0x02 (0x0211 low byte first), the two
        // params, then a zero.
        assertArrayEquals(new byte[]{0x02, 0x01, (byte) 0xEA, 0x11, 0x02, 0x10, 0x01, 0}, Arrays.copyOfRange(frame, 5, 13));
        // Frame and written bytes differ only because the link encrypted the command.
        assertNotEquals(Arrays.toString(frame), Arrays.toString(sent));

        // 129 sequence numbers in a row include bytes of 0x80 and more: the IV still matches.
        for (int i = 0; i < 129; i++) {
            communication.sendCommand((byte) 0x2A, 0x0102, params, true, 0);
        }
        MeshSensorSim.advance(0);
        // The single earlier command plus the 129 from the loop.
        assertEquals(130, sim.commands.size());
        for (byte[] f : sim.commands) {
            assertEquals((byte) 0xEA, f[7]);
        }

        // A notification reaches the listener decrypted.
        final List<byte[]> notified = new ArrayList<>();
        CommunicationMgr.getInstance().registerNotify(notified::add);
        byte[] plain = {(byte) 0x85, 0x7F, (byte) 0xF0, 0x05, 0x00, 0x33, 0x44, (byte) 0xDC, 0x11, 0x02,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        sim.sendNotify(plain);
        MeshSensorSim.advance(0);
        assertEquals(1, notified.size());
        // The listener gets back exactly the plaintext the sim encrypted.
        assertArrayEquals(plain, notified.get(0));

        // Mesh OTA: a firmware file picked in FileSelectActivity reaches the sensor whole.
        File root = Environment.getExternalStorageDirectory();
        new File(root, "firmware").mkdirs();
        // 5000 bytes give 313 packets of 16 (312 full, one with 8 bytes of data).
        byte[] firmware = new byte[5000];
        new Random(7).nextBytes(firmware);
        try (FileOutputStream out = new FileOutputStream(new File(root, "fw.bin"))) {
            out.write(firmware);
        }

        OTAMeshActivity activity = Robolectric.buildActivity(OTAMeshActivity.class).setup().get();
        pickFile(activity);
        TextView status = activity.findViewById(R.id.tv_ota_status);
        activity.findViewById(R.id.btn_ota).performClick();
        assertEquals(activity.getString(R.string.ota_start), ShadowToast.getTextOfLatestToast());
        MeshSensorSim.advance(1000);
        assertEquals("success: 100%", status.getText().toString());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.pb_ota_status)).getProgress());

        // 313 packets in order, a section read after 4096 bytes, the check packet and its read.
        List<String> expected = new ArrayList<>();
        // 313 is 5000 / 16 rounded up.
        for (int i = 0; i < 313; i++) {
            expected.add("P" + i);
            // Packet 255 completes 256 × 16 = 4096 bytes, so the section read follows it.
            if (i == 255) {
                expected.add("R");
            }
        }
        expected.add("C");
        expected.add("R");
        assertEquals(expected, sim.otaLog);
        byte[] received = sim.otaData.toByteArray();
        // 313 × 16 = 5008 bytes arrive: the file, then 8 bytes of padding.
        assertArrayEquals(firmware, Arrays.copyOf(received, 5000));
        assertEquals((byte) 0xFF, received[received.length - 1]);
        // The check packet: index 313 (0x0139, low byte first), then each byte inverted (0x39 →
        // 0xC6, 0x01 → 0xFE).
        assertArrayEquals(new byte[]{0x39, 0x01, (byte) 0xC6, (byte) 0xFE}, shadowOf(sim.gatt).getLatestWrittenBytes());

        // A write the link refuses ends the transfer as a failure at the progress reached.
        sim.refuseWritesAfterPacket = 100;
        // The same picked file is sent again; otaLog and otaData keep growing and are not checked
        // again.
        activity.findViewById(R.id.btn_ota).performClick();
        MeshSensorSim.advance(1000);
        assertEquals("failure: 32%", status.getText().toString());
    }

    @Test
    public void missingFileShowsToast() {
        OTAMeshActivity activity = Robolectric.buildActivity(OTAMeshActivity.class).setup().get();
        activity.findViewById(R.id.btn_ota).performClick();
        // With no file chosen, starting only shows a toast.
        assertEquals(activity.getString(R.string.ota_file_err_toast), ShadowToast.getTextOfLatestToast());

        // Started on a file that is not there, the transfer ends as a failure.
        List<Integer> events = new ArrayList<>();
        OtaProcessor processor = new OtaProcessor();
        processor.setOtaCaller(events::add);
        processor.startOta(new File(Environment.getExternalStorageDirectory(), "gone.bin").getPath());
        // A missing file gives exactly one event, OTA_FAILURE, and no progress.
        assertEquals(Arrays.asList(OtaProcessor.OTA_FAILURE), events);
    }

    /** Opens the chooser, goes into the folder and back up, picks fw.bin and hands the result back. */
    private static void pickFile(OTAMeshActivity activity) {
        activity.findViewById(R.id.btn_ota_file).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        FileSelectActivity chooser = Robolectric.buildActivity(FileSelectActivity.class, request.intent).setup().get();
        ListView list = chooser.findViewById(R.id.lv_file_select);
        // At the storage root there is no ".." row; folders carry a trailing slash.
        assertEquals("firmware/", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // The new folder is empty, so ".." is its only row.
        assertEquals("..", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // Back at the root the file comes after the folder.
        assertEquals("fw.bin", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Robolectric does not return results between activities, so the chooser's result is
        // handed over by hand.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        String path = ((TextView) activity.findViewById(R.id.tv_ota_file)).getText().toString();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "fw.bin").getAbsolutePath(), path);
    }
}
