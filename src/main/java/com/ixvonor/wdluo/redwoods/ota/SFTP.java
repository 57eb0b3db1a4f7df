/*
 * Fetches firmware from an SSH server over SFTP with JSch and reports progress through local
 * broadcasts on SFTP_PROGRESS, using the same negative status codes as the FTP class but under
 * different action and extra names. connect stores the session and channel in shared fields;
 * downloadFirmware and listFirmwareFiles each call connect first and disconnect at the end.
 * Authentication is by password, and the server key must already be in a known_hosts file.
 */
package com.ixvonor.wdluo.redwoods.ota;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class SFTP {
    /**
     * Action and extras differ from FTP's, so a receiver registered for FTP_PROGRESS hears nothing
     * from this class.
     */
    public static final String SFTP_PROGRESS = "com.embednet.wdluo.bleplatformsdk.dfu.broadcast.SFTP_PROGRESS";
    public static final String EXTRA_DATA = "com.embednet.wdluo.bleplatformsdk.dfu.extra.EXTRA_DATA";
    public static final String EXTRA_STRING = "com.embednet.wdluo.bleplatformsdk.dfu.extra.EXTRA_STRING";
    public static final int   PROGRESS_CONNECTING                  = -1;
    public static final int   PROGRESS_CONNECTED_SUCCESS           = -2;
    public static final int   PROGRESS_CONNECTED_FAILD             = -3;
    public static final int   PROGRESS_DOWNLOADING                 = -4;
    public static final int   PROGRESS_DOWNLOAD_SUCCESS            = -5;
    public static final int   PROGRESS_DOWNLOAD_FAILD              = -6;
    public static final int   PROGRESS_LIST_FILE                   = -7;
    public static final int   PROGRESS_LIST_FILE_SUCCESS                  = -8;
    public static final int   PROGRESS_LIST_FILE_FAILD                   = -9;

    private Context context;
    /**
     * Overridable through system properties as in FTP, with port 22 as the SSH default.
     */
    private String hostName = System.getProperty("redwoods.sftp.host", "www.sftp-server.example");
    private int serverPort = Integer.getInteger("redwoods.sftp.port", 22);
    private String userName = "YOUR_SFTP_USER";
    private String password = "YOUR_SFTP_PASSWORD";
    private String directory = "/home/YOUR_SFTP_USER/firmware";
    /**
     * Set by connect and read by the other methods; sftp stays null when connect fails.
     */
    ChannelSftp sftp = null;
    Session jschSession = null;
    public SFTP(Context context){
        this.context = context;
    }

    /**
     * Returns the connected channel, or null when any step throws, after broadcasting
     * CONNECTED_FAILD. The known_hosts path comes from the redwoods.sftp.knownHosts property or
     * defaults to the app's files directory; with StrictHostKeyChecking set to yes, a host missing
     * from that file makes connect fail rather than being added.
     */
    public ChannelSftp connect() {
        sftp = null;
        try {
            sendProgressBroadcast(PROGRESS_CONNECTING);
            JSch jsch = new JSch();
            jsch.setKnownHosts(System.getProperty("redwoods.sftp.knownHosts", new File(context.getFilesDir(), "known_hosts").getPath()));
            jschSession = jsch.getSession(userName, hostName, serverPort);
            System.out.println("Session created.");

            jschSession.setPassword(password);
            Properties sshConfig = new Properties();
            sshConfig.put("StrictHostKeyChecking", "yes");
            jschSession.setConfig(sshConfig);

            jschSession.connect();
            System.out.println("Session connected.");

            System.out.println("Opening Channel.");
            Channel channel = jschSession.openChannel("sftp");
            channel.connect();
            sftp = (ChannelSftp) channel;
            // Receivers see a 0 percentage before CONNECTED_SUCCESS.
            sendProgressBroadcast(0);
            System.out.println("Connected to " + hostName + ".");
            sendProgressBroadcast(PROGRESS_CONNECTED_SUCCESS);
        } catch (Exception e) {
            sendProgressBroadcast(PROGRESS_CONNECTED_FAILD);
            e.printStackTrace();
        }

        return sftp;
    }

    /**
     * Changes into directory, then fetches filename relative to it into the root of external
     * storage, replacing any existing file. It sends no percentages, only DOWNLOADING followed by
     * success or failure.
     */
    public void downloadFirmware(String filename) {
        connect();
        try {

            sendProgressBroadcast(PROGRESS_DOWNLOADING);
            sftp.cd(directory);

            File sdcardDir = Environment.getExternalStorageDirectory();
            File downFile = new File(sdcardDir, filename);

            // try-with-resources closes the local file even when get throws.
            try (FileOutputStream out = new FileOutputStream(downFile)) {
                sftp.get(filename, out);
            }

            sendProgressBroadcast(PROGRESS_DOWNLOAD_SUCCESS);
        } catch (Exception e) {
            sendProgressBroadcast(PROGRESS_DOWNLOAD_FAILD);
            e.printStackTrace();
            disconnect();
        }
        disconnect();
    }

    /**
     * Returns every entry name except "." and "..", with no .bin filter. On a listing failure the
     * empty Vector set above yields an empty list.
     */
    public List<String> listFirmwareFiles() {
        Vector list = new Vector();

        connect();
        try {
            sendProgressBroadcast(PROGRESS_LIST_FILE);
            list = sftp.ls(directory);
            sendProgressBroadcast(PROGRESS_LIST_FILE_SUCCESS);
        } catch (Exception e) {
            sendProgressBroadcast(PROGRESS_LIST_FILE_FAILD);
            e.printStackTrace();
        }

        List<String> ret = new ArrayList<String>();

        for(int i = 0; i < list.size(); i++) {
            if(((ChannelSftp.LsEntry)list.get(i)).getFilename().equals(".") || ((ChannelSftp.LsEntry)list.get(i)).getFilename().equals("..")) continue;
            System.out.println(((ChannelSftp.LsEntry) list.get(i)).getFilename());
            ret.add(((ChannelSftp.LsEntry) list.get(i)).getFilename());
        }

        disconnect();
        return ret;
    }

    /**
     * Only disconnects when a channel exists; the channel is closed before the session it runs
     * over.
     */
    public void disconnect() {
        if (null != sftp) {
            sftp.disconnect();
            jschSession.disconnect();
        }
    }

    private void sendProgressBroadcast(final int progress) {
        Intent intent = new Intent(SFTP_PROGRESS);
        intent.putExtra(EXTRA_DATA, progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    private void sendProgressBroadcast(String string) {
        Intent intent = new Intent(SFTP_PROGRESS);
        intent.putExtra(EXTRA_STRING, string);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
