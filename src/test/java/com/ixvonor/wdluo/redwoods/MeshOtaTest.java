package com.ixvonor.wdluo.redwoods;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixvonor.wdluo.redwoods.OTAMesh.FileSelectActivity;
import com.ixvonor.wdluo.redwoods.OTAMesh.OTAMeshActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
 * Job 14, mesh OTA: a firmware file picked in FileSelectActivity goes from OTAMeshActivity to the
 * simulated sensor. A sandbox of its own, as in MeshLinkTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixvonor.wdluo.redwoods.sandbox.meshota")
public class MeshOtaTest {

    @Test
    public void pickedFirmwareReachesSensorWhole() throws Exception {
        MeshSensorSim sim = MeshSensorSim.linkUp(RuntimeEnvironment.getApplication());
        File root = Environment.getExternalStorageDirectory();
        new File(root, "firmware").mkdirs();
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
        for (int i = 0; i < 313; i++) {
            expected.add("P" + i);
            if (i == 255) {
                expected.add("R");
            }
        }
        expected.add("C");
        expected.add("R");
        assertEquals(expected, sim.otaLog);
        byte[] received = sim.otaData.toByteArray();
        assertArrayEquals(firmware, Arrays.copyOf(received, 5000));
        assertEquals((byte) 0xFF, received[received.length - 1]);
        assertArrayEquals(new byte[]{0x39, 0x01, (byte) 0xC6, (byte) 0xFE}, shadowOf(sim.gatt).getLatestWrittenBytes());

        // A write the link refuses ends the transfer as a failure at the progress reached.
        sim.refuseWritesAfterPacket = 100;
        activity.findViewById(R.id.btn_ota).performClick();
        MeshSensorSim.advance(1000);
        assertEquals("failure: 32%", status.getText().toString());
    }

    @Test
    public void missingFileShowsToast() {
        OTAMeshActivity activity = Robolectric.buildActivity(OTAMeshActivity.class).setup().get();
        activity.findViewById(R.id.btn_ota).performClick();
        assertEquals(activity.getString(R.string.ota_file_err_toast), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the chooser, goes into the folder and back up, picks fw.bin and hands the result back. */
    private static void pickFile(OTAMeshActivity activity) {
        activity.findViewById(R.id.btn_ota_file).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        FileSelectActivity chooser = Robolectric.buildActivity(FileSelectActivity.class, request.intent).setup().get();
        ListView list = chooser.findViewById(R.id.lv_file_select);
        assertEquals("firmware/", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals("..", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals("fw.bin", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        String path = ((TextView) activity.findViewById(R.id.tv_ota_file)).getText().toString();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "fw.bin").getAbsolutePath(), path);
    }
}
