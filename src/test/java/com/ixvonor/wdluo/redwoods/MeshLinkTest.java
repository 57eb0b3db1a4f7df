package com.ixvonor.wdluo.redwoods;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ixvonor.wdluo.redwoods.meshble.communication.CommunicationMgr;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.Communication;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.DeviceCollections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 14, the mesh link: scan filter, login handshake, encrypted commands and notifications.
 * The link lives in process-wide singletons, so this class asks for a Robolectric sandbox of its
 * own (the instrumented package named exists only to tell the sandboxes apart).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixvonor.wdluo.redwoods.sandbox.meshlink")
public class MeshLinkTest {

    @Test
    public void linkLogsInAndCarriesEncryptedTraffic() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        MeshSensorSim sim = new MeshSensorSim(context);
        sim.wrongProof = true;
        Robolectric.setupService(BluetoothMeshService.class).initialize();
        MeshSensorSim.advance(0);
        Communication communication = CommunicationMgr.getInstance().getmCommunication();
        byte[] params = {0x10, 0x01};
        assertFalse("refused before login", communication.sendCommand((byte) 0x2A, 0xFFFF, params, false, 0));

        // Only adverts with the maker's vendor id and the factory mesh name are kept.
        sim.advertise("other_mesh", 0x0211);
        sim.advertise("redwoods_mesh", 0x1234);
        assertNull(DeviceCollections.getInstance().getSensors());
        sim.advertise();
        assertEquals(1, DeviceCollections.getInstance().getSensors().size());

        // A wrong device proof ends the link; the sensor is scanned for and tried again.
        MeshSensorSim.advance(2000);
        assertTrue("the app's own proof", sim.appProofOk);
        assertEquals(1, sim.gatts.size());
        assertTrue(shadowOf(sim.gatts.get(0)).isClosed());
        assertFalse(communication.sendCommand((byte) 0x2A, 0xFFFF, params, false, 0));
        MeshSensorSim.advance(2000);
        sim.wrongProof = false;
        sim.advertise();
        MeshSensorSim.advance(2000);
        assertEquals(2, sim.gatts.size());
        assertFalse(shadowOf(sim.gatt).isClosed());
        assertTrue("notifications enabled", sim.notifyEnabled);
        assertArrayEquals(new byte[]{0x01}, sim.statusWrites.get(0));

        // Commands go out encrypted; the sensor's decryption gives back the frame.
        assertTrue(communication.sendCommand((byte) 0x2A, 0x0102, params, false, 0));
        MeshSensorSim.advance(0);
        byte[] sent = shadowOf(sim.gatt).getLatestWrittenBytes();
        byte[] frame = sim.commands.get(0);
        assertEquals((byte) 0xEA, frame[7]);
        assertArrayEquals(new byte[]{0x02, 0x01, (byte) 0xEA, 0x11, 0x02, 0x10, 0x01, 0}, Arrays.copyOfRange(frame, 5, 13));
        assertNotEquals(Arrays.toString(frame), Arrays.toString(sent));

        // 129 sequence numbers in a row include bytes of 0x80 and more: the IV still matches.
        for (int i = 0; i < 129; i++) {
            communication.sendCommand((byte) 0x2A, 0x0102, params, true, 0);
        }
        MeshSensorSim.advance(0);
        assertEquals(130, sim.commands.size());
        for (byte[] f : sim.commands) {
            assertEquals((byte) 0xEA, f[7]);
        }

        // A notification reaches the listener decrypted.
        final List<byte[]> received = new ArrayList<>();
        CommunicationMgr.getInstance().registerNotify(received::add);
        byte[] plain = {(byte) 0x85, 0x7F, (byte) 0xF0, 0x05, 0x00, 0x33, 0x44, (byte) 0xDC, 0x11, 0x02,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        sim.sendNotify(plain);
        MeshSensorSim.advance(0);
        assertEquals(1, received.size());
        assertArrayEquals(plain, received.get(0));
    }
}
