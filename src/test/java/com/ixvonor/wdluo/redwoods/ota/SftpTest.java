/*
 * Robolectric tests that run an embedded SSHD server on loopback and check what the app's SFTP
 * class lists, downloads and broadcasts. The server serves a temporary folder over SFTP with one
 * password account. Its host, port and a known_hosts file go into system properties that each test
 * leaves in place, or overrides, before creating SFTP. A LocalBroadcastManager receiver collects
 * every progress code into a list. progress() drains the main looper before that list is read.
 */
package com.ixvonor.wdluo.redwoods.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SftpTest {
    /**
     * Compared byte for byte with the downloaded file, so any truncation or re-encoding fails the
     * download test.
     */
    private static final byte[] FIRMWARE = {0x11, 0x22, 0x33, 0x44, 0x55};

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private SshServer server;
    private final List<Integer> progress = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The virtual file system is rooted at the temporary folder, so the client sees this
        // folder as /home/YOUR_SFTP_USER/firmware; the listing test expects exactly the two files
        // written here.
        File dir = tmp.newFolder("home", "YOUR_SFTP_USER", "firmware");
        Files.write(new File(dir, "RW_T0102.bin").toPath(), FIRMWARE);
        Files.write(new File(dir, "RW_T0102.txt").toPath(), "v1.2".getBytes("UTF-8"));

        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port, so getPort() is only meaningful after start(),
        // which is why the port property is set below it.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator(new PasswordAuthenticator() {
            @Override
            public boolean authenticate(String user, String password, ServerSession session) {
                // Only this exact pair is accepted, so any other credentials make the connection
                // fail.
                return "YOUR_SFTP_USER".equals(user) && "YOUR_SFTP_PASSWORD".equals(password);
            }
        });
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Every user gets the same root, the temporary folder, rather than a per-user home.
        server.setFileSystemFactory(new VirtualFileSystemFactory(tmp.getRoot().toPath()));
        server.start();
        System.setProperty("redwoods.sftp.host", "127.0.0.1");
        System.setProperty("redwoods.sftp.port", "" + server.getPort());
        // the app knows the server's host key
        File knownHosts = tmp.newFile("known_hosts");
        // The same provider instance serves the host key, so the first loaded public key matches
        // what the client will be shown.
        String key = PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        // OpenSSH known_hosts syntax writes a non-default port as [host]:port ahead of the key.
        Files.write(knownHosts.toPath(), ("[127.0.0.1]:" + server.getPort() + " " + key + "\n").getBytes("UTF-8"));
        System.setProperty("redwoods.sftp.knownHosts", knownHosts.getPath());

        context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A broadcast without EXTRA_DATA would be recorded as 0.
                progress.add(intent.getIntExtra(SFTP.EXTRA_DATA, 0));
            }
        }, new IntentFilter(SFTP.SFTP_PROGRESS));
    }

    @After
    public void tearDown() throws Exception {
        // Properties are cleared so they do not carry into other test classes in the same JVM.
        server.stop(true);
        System.clearProperty("redwoods.sftp.host");
        System.clearProperty("redwoods.sftp.port");
        System.clearProperty("redwoods.sftp.knownHosts");
    }

    @Test
    public void listingLeavesOutDotEntriesAndEndsTheSession() throws Exception {
        List<String> files = new SFTP(context).listFirmwareFiles();
        // Sorted because the server's directory order is not fixed; the expected list also rules
        // out "." and "..".
        Collections.sort(files);
        assertEquals(Arrays.asList("RW_T0102.bin", "RW_T0102.txt"), files);
        assertTrue(progress().toString(), progress.contains(SFTP.PROGRESS_LIST_FILE_SUCCESS));
        // The server may see the disconnect later than the client returns, so this polls every 20
        // ms for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; !server.getActiveSessions().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(0, server.getActiveSessions().size());
    }

    @Test
    public void downloadWritesTheFileToExternalStorage() throws Exception {
        new SFTP(context).downloadFirmware("RW_T0102.bin");
        assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "RW_T0102.bin").toPath()));
        // progress() is evaluated before progress.size(), so the looper is drained before the last
        // index is taken.
        assertEquals(SFTP.PROGRESS_DOWNLOAD_SUCCESS, (int) progress().get(progress.size() - 1));
    }

    @Test
    public void wrongHostBroadcastsTheConnectFailure() {
        // The .invalid top-level domain is reserved and never resolves, so the connect step must
        // fail.
        System.setProperty("redwoods.sftp.host", "no-such-host.invalid");
        assertTrue(new SFTP(context).listFirmwareFiles().isEmpty());
        // The exact four-code sequence shows that a failed connect is still followed by a list
        // attempt and a list failure, with an empty result.
        assertEquals(Arrays.asList(SFTP.PROGRESS_CONNECTING, SFTP.PROGRESS_CONNECTED_FAILD, SFTP.PROGRESS_LIST_FILE, SFTP.PROGRESS_LIST_FILE_FAILD), progress());
    }

    @Test
    public void unknownHostKeyIsRefused() throws Exception {
        // An empty known_hosts file leaves the server key unknown; the test expects the same codes
        // as a connect failure.
        System.setProperty("redwoods.sftp.knownHosts", tmp.newFile("empty_known_hosts").getPath());
        assertTrue(new SFTP(context).listFirmwareFiles().isEmpty());
        assertEquals(Arrays.asList(SFTP.PROGRESS_CONNECTING, SFTP.PROGRESS_CONNECTED_FAILD, SFTP.PROGRESS_LIST_FILE, SFTP.PROGRESS_LIST_FILE_FAILD), progress());
    }

    private List<Integer> progress() {
        // LocalBroadcastManager delivers through the main looper, so without idling, broadcasts
        // still queued there would be missing from the list.
        shadowOf(Looper.getMainLooper()).idle();
        return progress;
    }
}
