/*
 * Fetches firmware images from an FTP server with Apache Commons Net and reports each stage to the
 * app through local broadcasts on the FTP_PROGRESS action. listFirmwareFiles and downloadFirmware
 * each open a session with openConnect, work on the one FTPClient created in the constructor, and
 * end with closeConnect. Status codes and download percentages travel in the same EXTRA_DATA int
 * extra. Statuses are negative and percentages run from 0 to 100, so receivers tell them apart by
 * sign.
 */
package com.ixvonor.wdluo.redwoods.ota;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTP {

    public static final String FTP_PROGRESS           = "com.ixvonor.wdluo.redwoods.ota.FTP_PROGRESS";
    public static final String EXTRA_DATA             = "com.ixvonor.wdluo.redwoods.ota.EXTRA_DATA";
    public static final String EXTRA_STRING           = "com.ixvonor.wdluo.redwoods.ota.EXTRA_STRING";
    public static final String EXTRA_PROGRESS         = "com.ixvonor.wdluo.redwoods.ota.EXTRA_PROGRESS";
    /**
     * Negative so they never collide with the 0..100 percentages that downloadFirmware sends in
     * the same extra; each operation has a start, a success and a failure code.
     */
    public static final int   PROGRESS_CONNECTING                  = -1;
    public static final int   PROGRESS_CONNECTED_SUCCESS           = -2;
    public static final int   PROGRESS_CONNECTED_FAILD             = -3;
    public static final int   PROGRESS_DOWNLOADING                 = -4;
    public static final int   PROGRESS_DOWNLOAD_SUCCESS            = -5;
    public static final int   PROGRESS_DOWNLOAD_FAILD              = -6;
    public static final int   PROGRESS_LIST_FILE                   = -7;
    public static final int   PROGRESS_LIST_FILE_SUCCESS                  = -8;
    public static final int   PROGRESS_LIST_FILE_FAILD                   = -9;
    public static final int   PROGRESS_GET_INFO                 = -10;
    public static final int   PROGRESS_GET_INFO_SUCCESS            = -11;
    public static final int   PROGRESS_GET_INFO_FAILD              = -12;

    private Context context;
    /**
     * Host and port come from JVM system properties when set, otherwise from the defaults here;
     * openConnect uses them on every connect.
     */
    private String hostName = System.getProperty("redwoods.ftp.host", "www.firmware-server.example");
    private int serverPort = Integer.getInteger("redwoods.ftp.port", 21);
    private String userName = "YOUR_FTP_USER";
    private String password = "YOUR_FTP_PASSWORD";

    private FTPClient ftpClient;
    /**
     * Remote folder that both listing and download look in; downloads fetch directory + "/" +
     * filename.
     */
    private String directory = "/rw/light";

    public FTP(Context context){
        this.context = context;
        ftpClient = new FTPClient();
    }

    /**
     * Sends an int status code or percentage under EXTRA_DATA; LocalBroadcastManager keeps the
     * intent inside this app's process.
     */
    private void sendProgressBroadcast(final int progress) {
        Intent intent = new Intent(FTP_PROGRESS);
        intent.putExtra(EXTRA_DATA, progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    private void sendProgressBroadcast(String string) {
        Intent intent = new Intent(FTP_PROGRESS);
        intent.putExtra(EXTRA_STRING, string);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns only names containing ".bin" anywhere, so "a.bin" and "a.bin.old" both pass. If
     * listing throws, the FAILD status is sent and the empty array set above yields an empty list
     * rather than null.
     */
    public List<String> listFirmwareFiles() {
        FTPFile[] files = new FTPFile[0];

        try {
            openConnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            sendProgressBroadcast(PROGRESS_LIST_FILE);
            files = ftpClient.listFiles(directory);
            sendProgressBroadcast(PROGRESS_LIST_FILE_SUCCESS);
        } catch (Exception e) {
            sendProgressBroadcast(PROGRESS_LIST_FILE_FAILD);
            e.printStackTrace();
        }

        List<String> ret = new ArrayList<String>();


        for(int i = 0; i < files.length; i++){
            if(files[i].getName().equals(".") || files[i].getName().equals("..")) continue;
            if(files[i].getName().contains(".bin")) {
                ret.add(files[i].getName());
            }
        }

        try {
            closeConnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Downloads filename from directory to the root of external storage, overwriting any file
     * already there. isDownload only chooses which status family is broadcast
     * (DOWNLOADING/DOWNLOAD_* or GET_INFO/GET_INFO_*); the file is written either way. A connect
     * failure broadcasts a failure and returns instead of throwing.
     */
    public void downloadFirmware(String filename, boolean isDownload) throws Exception {
        OutputStream fileWriter;

        try {
            openConnect();
        } catch (IOException e) {
            e.printStackTrace();
            sendProgressBroadcast(isDownload ? PROGRESS_DOWNLOAD_FAILD : PROGRESS_GET_INFO_FAILD);
            return;
        }

        if(isDownload) {
            sendProgressBroadcast(PROGRESS_DOWNLOADING);
        }else{
            sendProgressBroadcast(PROGRESS_GET_INFO);
        }

        FTPFile[] farray = ftpClient.listFiles(directory);

        if(farray.length == 0) {
            if(isDownload) {
                sendProgressBroadcast(PROGRESS_DOWNLOAD_FAILD);
            }else{
                sendProgressBroadcast(PROGRESS_GET_INFO_FAILD);
            }
            closeConnect();
            return;
        }

        FTPFile remoteFile = null;
        // Exact name match against the listing; if the server lists the name more than once, the
        // last entry wins. Its size drives the progress math below.
        for(int i = 0; i < farray.length; i++){
            if(farray[i].getName().equals(filename)) {
                remoteFile = farray[i];
            }
        }

        if(remoteFile == null) {
            if(isDownload) {
                sendProgressBroadcast(PROGRESS_DOWNLOAD_FAILD);
            }else{
                sendProgressBroadcast(PROGRESS_GET_INFO_FAILD);
            }
            closeConnect();
            return;
        }


        File sdcardDir = Environment.getExternalStorageDirectory();

        File downFile = new File(sdcardDir, filename);
        // bytes per percent of the firmware size
        int bytesPerPercent = (int) remoteFile.getSize()/100;

        fileWriter = new FileOutputStream(downFile, false);
        // retrieveFileStream only opens the data transfer; the server's closing reply is read
        // later by completePendingCommand, which comes after this stream is closed.
        InputStream inputStream = ftpClient.retrieveFileStream(directory+"/"+filename);

        byte[] bytes = new byte[1024];
        int count;
        int received = 0;
        int lastPercent = 0;

        // Example: a 10,000-byte file gives bytesPerPercent 100; after two 1024-byte reads
        // received is 2048 and percent is 20, which differs from the last value 10 and is a
        // multiple of 5, so 20 is sent. Percent values skipped between reads, or not multiples of
        // 5, send nothing. Files under 100 bytes give bytesPerPercent 0, so each read sends 100.
        while ((count = inputStream.read(bytes)) != -1) {
            fileWriter.write(bytes,0,count);
            if(bytesPerPercent > 0) {
                received += count;
                int percent = received / bytesPerPercent;
                if(percent != lastPercent){
                    if(percent % 5 == 0)
                        sendProgressBroadcast(percent);
                }
                lastPercent = percent;
            }else{
                sendProgressBroadcast(100);
            }
        }
        fileWriter.flush();
        fileWriter.close();
        inputStream.close();

        // Success is decided by the server's transfer-complete reply, not by the local stream
        // reaching its end.
        if(ftpClient.completePendingCommand()) {
            if(isDownload) {
                sendProgressBroadcast(PROGRESS_DOWNLOAD_SUCCESS);
            }else{
                sendProgressBroadcast(PROGRESS_GET_INFO_SUCCESS);
            }
        }else{
            if(isDownload) {
                sendProgressBroadcast(PROGRESS_DOWNLOAD_FAILD);
            }else{
                sendProgressBroadcast(PROGRESS_GET_INFO_FAILD);
            }
        }
        closeConnect();
    }

    /**
     * Broadcasts CONNECTING, then checks the reply code after both connect and login; on a
     * non-positive reply it disconnects, broadcasts CONNECTED_FAILD and throws, so
     * CONNECTED_SUCCESS is only sent after a positive login.
     */
    public void openConnect() throws IOException {
        sendProgressBroadcast(PROGRESS_CONNECTING);
        ftpClient.setControlEncoding("UTF-8");
        ftpClient.connect(hostName, serverPort);
        int reply;
        reply = ftpClient.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftpClient.disconnect();
            sendProgressBroadcast(PROGRESS_CONNECTED_FAILD);
            throw new IOException("connect fail: " + reply);
        }

        ftpClient.login(userName, password);
        reply = ftpClient.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftpClient.disconnect();
            sendProgressBroadcast(PROGRESS_CONNECTED_FAILD);
            throw new IOException("connect fail: " + reply);
        }

        // The first word of the server's system type picks the listing parser; passive mode is set
        // after connecting so the client opens the data connection itself, and binary type keeps
        // firmware bytes from line-ending conversion.
        FTPClientConfig conf = new FTPClientConfig(ftpClient.getSystemType().split(" ")[0]);
        conf.setServerLanguageCode("zh");
        ftpClient.configure(conf);
        ftpClient.enterLocalPassiveMode();
        ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
        sendProgressBroadcast(PROGRESS_CONNECTED_SUCCESS);
    }

    /**
     * Logs out before dropping the socket; ftpClient is assigned in the constructor and never
     * cleared, so the null check passes here.
     */
    public void closeConnect() throws IOException {
        if (ftpClient != null) {
            ftpClient.logout();
            ftpClient.disconnect();
        }

    }

}
