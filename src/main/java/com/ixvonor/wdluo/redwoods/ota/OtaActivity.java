/*
 * Lists firmware files obtained through the FTP helper, downloads a chosen image or its text
 * description to external storage, and pushes the image to a Bluetooth LE device through the OTA
 * library's otaManager. The GATT link is opened in onResume and dropped in onPause. Service
 * discovery decides whether the device exposes the OTA service, which the update button checks
 * before downloading. Download progress arrives as local broadcasts handled by updateProgressBar,
 * and a finished firmware download starts the OTA transfer. During the transfer a background
 * Runnable polls otaManager every 100 ms and posts progress or errors to a static Handler, which
 * updates a shared progress dialog; the GATT callback feeds write completions and notifications
 * back into the manager.
 */
package com.ixvonor.wdluo.redwoods.ota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quintic.libota.BluetoothLeInterface;
import com.quintic.libota.bleGlobalVariables;
import com.quintic.libota.bleGlobalVariables.otaResult;
import com.quintic.libota.otaManager;
import com.ixvonor.wdluo.redwoods.CustomApplication;
import com.ixvonor.wdluo.redwoods.R;
import com.ixvonor.wdluo.redwoods.RedwoodsDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OtaActivity extends Activity {
    CustomApplication mApplication;
    private Context context = this;
    private FileListAdapter mFileListAdapter;
    private ListView mFileListView;
    /**
     * Set true when the FTP helper reports a successful listing, and reset to false each time a
     * listing thread starts.
     */
    private boolean getFileListFlag = false;
    /**
     * Set true on PROGRESS_DOWNLOAD_SUCCESS, and reset together with getFileListFlag when a
     * listing starts.
     */
    private boolean downloadFileFlag = false;
    private boolean selectDeviceFlag = false;       // 更新时，选择一个Redwoods进行更新
    /**
     * Full remote name of the entry last tapped. The download threads, the broadcast handler and
     * showFirmwareInfo all read it later, so it must be set before any of them runs.
     */
    private String firmwareFileName = "";
    /**
     * Looked up once in onCreate from the application's selected index. It stays null when no
     * index is selected or the service is absent.
     */
    private RedwoodsDevice redwoodsDevice;
    /**
     * Backs the list adapter. GetListFileFromFtp replaces the whole reference on the UI thread
     * rather than filling it in place.
     */
    List<String> firmwareFileList = new ArrayList<String>();

    private static final String EXTRA_URI = "uri";  //Ota

    /**
     * Static so the static mHandler can reach them. progressDialog shows the OTA transfer, and
     * mUpdateProgressDialog shows the FTP listing and download steps.
     */
    private static ProgressDialog progressDialog, mUpdateProgressDialog;

    /**
     * Message codes for mHandler; SendUpdateMsg stores the payload under a key equal to the
     * constant's name.
     */
    public static final int UPDATE_DATA = 0x01;
    public static final int ERROR_CODE = 0x02;
    /**
     * One manager instance per activity, shared by the polling Runnable, startOtaUpdate and the
     * GATT callback.
     */
    private otaManager updateManager = new otaManager();
    /**
     * Volatile because the UI thread, GATT callback threads and the polling thread all read or
     * write it; setting it true ends the polling loop.
     */
    private volatile boolean mStopUpdate = false;

    /**
     * Static handler built with the no-argument constructor, so it dispatches on the looper of the
     * thread that first loads this class. Its three fields keep the last reported progress, so an
     * error message can still show the percent, seconds and rate reached before the failure. They
     * also carry over into the next update until a new UPDATE_DATA arrives.
     */
    private static Handler mHandler = new Handler() {
        int percent = 0;
        int byteRate = 0 ;
        int elapsedSecond = 0;
        @Override
        public void handleMessage(Message msg) {
            if(Thread.currentThread().isInterrupted()){
                return;
            }
            switch(msg.what){
                case UPDATE_DATA:{
                    // Layout filled by otaGetProcess: index 0 is the percent, 1 is bytes per
                    // second and 2 is elapsed seconds; the other slots of the eight are not read
                    // here.
                    int[] otaInfo = msg.getData().getIntArray("UPDATE_DATA");
                    percent = otaInfo[0];
                    byteRate = otaInfo[1];
                    elapsedSecond = otaInfo[2];
                    // The dialog max is 100, so a percent of 100 or more switches the text to the
                    // success message; for example {100, 2048, 37} shows Update Success, 37 s,
                    // 2048 Bps.
                    if(percent<progressDialog.getMax()){
                        progressDialog.setProgress(percent);
                        progressDialog.setMessage(generateDisplayMsg("Updating...", elapsedSecond, byteRate));
                    }else{
                        progressDialog.setProgress(percent);
                        progressDialog.setMessage(generateDisplayMsg("Update Success",elapsedSecond, byteRate));
                    }
                }break;
                case ERROR_CODE:{
                    String errmsg = "Update Fail: ";
                    errmsg += msg.getData().getString("ERROR_CODE");
                    // No new progress comes with an error, so the stored percent keeps the bar
                    // where it stopped.
                    progressDialog.setProgress(percent);
                    progressDialog.setMessage(generateDisplayMsg(errmsg,elapsedSecond, byteRate));
                }break;
                default:break;
            }
        }
    };

    /**
     * Canonical paths resolve .. segments and symbolic links before the prefix test, so a name
     * such as ../x under the storage root is rejected. The added trailing separator stops a
     * sibling such as /sdcard2/a from matching the base /sdcard. Any IOException during resolution
     * counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * For example ("Updating...", 12, 2048) gives three lines: Updating..., 12 s and 2048 Bps.
     */
    private static String generateDisplayMsg(String message, int elapsedSecond, int byteRate){
        return message+"\n"+elapsedSecond+" s\n"+byteRate+" Bps";
    }

    /**
     * Runs on its own thread started by updateProgress. It loops until mStopUpdate is set by the
     * OK button, a failed poll, a failed characteristic write or a disconnect.
     */
    Runnable update = new Runnable() {
        @Override
        public void run() {
            // One array reused for every poll; otaGetProcess overwrites it each time.
            int[] otaInfo = new int[8];
            while(mStopUpdate==false){
                try{     //update view every 100ms
                    Thread.sleep(100);
                }catch (InterruptedException e){
                    // An interrupted sleep is only logged, and the loop goes on polling.
                    e.printStackTrace();
                }
                if(!Thread.currentThread().isInterrupted()){
                    otaResult result = updateManager.otaGetProcess(otaInfo);
                    // Any result other than success stops the manager and ends the loop after
                    // posting one error message.
                    if(result == otaResult.OTA_RESULT_SUCCESS){
                        SendUpdateMsg(UPDATE_DATA, "UPDATE_DATA", otaInfo);
                    }else{
                        updateManager.otaStop();
                        mStopUpdate = true;
                        SendUpdateMsg(ERROR_CODE, "ERROR_CODE", otaError2String(result));
                    }
                }
            }
        }
    };

    /**
     * Turns an OTA result into the text shown after Update Fail: in the progress dialog; results
     * not listed fall to Unknown error.
     */
    private static String otaError2String(otaResult error){
        switch (error){
            case OTA_RESULT_SUCCESS:
                return "SUCCESS";
            case OTA_RESULT_PKT_CHECKSUM_ERROR:
                return "Transmission is failed,firmware checksum error";
            case OTA_RESULT_PKT_LEN_ERROR:
                return "Transmission is failed,packet length error";
            case OTA_RESULT_DEVICE_NOT_SUPPORT_OTA:
                return "The OTA function is disabled by the server";
            case OTA_RESULT_FW_SIZE_ERROR:
                return "Transmission is failed,firmware file size error";
            case OTA_RESULT_FW_VERIFY_ERROR:
                return "Transmission is failed,verify failed";
            case OTA_RESULT_OPEN_FIRMWAREFILE_ERROR:
                return "Open firmware file failed";
            case OTA_RESULT_META_RESPONSE_TIMEOUT:
                return "Wait meta packet response timeout";
            case OTA_RESULT_DATA_RESPONSE_TIMEOUT:
                return "Wait data packet response timeout";
            case OTA_RESULT_SEND_META_ERROR:
                return "Send meta data error";
            case OTA_RESULT_RECEIVED_INVALID_PACKET:
                return "Transmission is failed,received invalid packet";
            default:
                return "Unknown error";
        }
    }

    /**
     * Keys passed here must match what mHandler reads: UPDATE_DATA for this int array, and
     * ERROR_CODE for the string in the other overload.
     */
    private void SendUpdateMsg(int what, String key, int[] progress) {
        Message msg = new Message();
        msg.what = what;
        msg.getData().putIntArray(key,progress);
        if(mHandler!=null){
            mHandler.sendMessage(msg);
        }
    }

    /**
     * String variant, used for error text from otaError2String or from a failed GATT write.
     */
    private void SendUpdateMsg(int what, String key, String fwInfo){
        Message msg = new Message();
        msg.what = what;
        msg.getData().putString(key,fwInfo);
        if(mHandler!=null){
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Called only after otaStart succeeds. The polling thread starts before the dialog is built,
     * but its first post comes after a 100 ms sleep and is delivered on the handler's looper.
     */
    public void updateProgress(String title, String fw_info) {
        mStopUpdate = false;
        new Thread(update).start();
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(fw_info);
        progressDialog.setTitle(title);
        // The OK button only ends the polling loop; the dialog closes itself because this is a
        // dialog button.
        progressDialog.setButton( DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {              mStopUpdate = true; }});
        // Touches outside do not close it, so the transfer view stays up until OK is pressed.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgress(0);
        // A max of 100 matches the percent reported in otaInfo[0].
        progressDialog.setMax(100);
        progressDialog.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object carries the selected device index and the Bluetooth service
        // shared with other screens.
        mApplication = (CustomApplication)getApplication();

        setContentView(R.layout.ota_activity);

        mFileListView = (ListView) findViewById(R.id.fileListView);
        mFileListAdapter = new FileListAdapter();
        mFileListView.setAdapter(mFileListAdapter);

        // Both checks are needed before asking the service for a device. When either fails,
        // mBleDevice stays null and connect() returns false, so no update can begin.
        if (mApplication.deviceIndex >= 0 && mApplication.mBluetoothLeService != null) {
            redwoodsDevice = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex);
            if (redwoodsDevice != null) {
                mBleDevice = redwoodsDevice.mBleDevice;
                selectDeviceFlag = true;       //选择设备进行升级
            }
        }

        // Without a BluetoothManager the activity closes at once, before the receiver is
        // registered.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                finish();
                return;
            }
        }


        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            finish();
        }

        // Registered here and removed in onDestroy, so FTP progress is handled for the whole life
        // of the activity, including while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());

        // Spinner dialog for connecting and listing; updateProgressBar swaps it for a horizontal
        // one once a download begins.
        mUpdateProgressDialog = new ProgressDialog(this);
        mUpdateProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mUpdateProgressDialog.setCanceledOnTouchOutside(false);

        (new GetListFileFromFtp()).start();
    }

    ///---- Ota Update----
    private boolean bOtaSupport = false;
    /**
     * Needs an open GATT. With none, or when otaStart returns any failure, nothing is shown to the
     * user. The flag is cleared first so that a stop left over from an earlier run does not end
     * the new polling loop at once.
     */
    private void startOtaUpdate(String filepath){
        mStopUpdate = false;
        if (mBluetoothGatt != null) {
            updateInstance inst = new updateInstance();
            // The initialiser's return value is ignored; otaStart receives the wrapper and the
            // path of the firmware file on external storage.
            inst.bleInterfaceInit(mBluetoothGatt);
            otaResult result = updateManager.otaStart(filepath, inst);
            if(result==otaResult.OTA_RESULT_SUCCESS) {
                updateProgress("OTA Update", generateDisplayMsg("Updating...", 0, 0));
            }
        }
    }
    /**
     * Pass-through subclass of the library's BluetoothLeInterface that hands the current GATT
     * object to the base initialiser.
     */
    private class updateInstance extends BluetoothLeInterface {
        @Override
        public boolean bleInterfaceInit(BluetoothGatt btGatt) {
            return super.bleInterfaceInit(btGatt);
        }
    }
    /**
     * Shows one row per entry of firmwareFileList, each with an update button and an info button.
     */
    private class FileListAdapter extends BaseAdapter {
        private LayoutInflater mInflator;

        class ViewHolder {
            TextView item_file_name;
            ImageView updateFirmware;
            ImageView infoFirmware;
        }

        public FileListAdapter() {
            super();
            mInflator = OtaActivity.this.getLayoutInflater();
        }


        public void clear() {
        }

        @Override
        public int getCount() {
            return firmwareFileList.size();
        }

        @Override
        public Object getItem(int i) {
            return firmwareFileList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Rows have no stable ids; every row reports 0.
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Holder pattern: views are looked up once per inflated row and reused when the list
            // recycles that row.
            if (view == null) {
                view = mInflator.inflate(R.layout.ota_file_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.updateFirmware = (ImageView) view.findViewById(R.id.updateFirmware);
                viewHolder.infoFirmware = (ImageView) view.findViewById(R.id.infoFirmware);
                viewHolder.item_file_name = (TextView) view.findViewById(R.id.textView);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            if (viewHolder.item_file_name != null) {
                // Shows the four characters before a four-character extension; for example
                // fw_0105.bin gives substring(3, 7), which is 0105. Names shorter than eight
                // characters make substring throw.
                viewHolder.item_file_name.setText(firmwareFileList.get(position).substring(firmwareFileList.get(position).length()-8, firmwareFileList.get(position).length()-4));
            }

            // Listeners are set again on every bind, so a recycled row acts on its current
            // position.
            viewHolder.updateFirmware.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // mConnectionState reaches STATE_CONNECTED only through the GATT callback,
                        // so this blocks updates until the link opened in onResume is up.
                        if (mConnectionState != STATE_CONNECTED) {
                            showToast("未能成功连接设备");
                            return;
                        }
                        firmwareFileName = firmwareFileList.get(position);

                        File dirSDCardPath = Environment.getExternalStorageDirectory();
                        File firmwarePath = new File(dirSDCardPath, firmwareFileName);

                        // Stops a remote name that contains path segments from pointing outside
                        // the storage root.
                        if (!isInsideDirectory(dirSDCardPath, firmwarePath)) {
                            showToast(R.string.dfu_sftp_status_download_faild);
                            return;
                        }

                        // A firmware file already on storage is sent straight away without
                        // checking bOtaSupport; only the download path checks it.
                        if(firmwarePath.exists())
                        {
                            System.out.println("升级文件存在");
                            startOtaUpdate(firmwarePath.getAbsolutePath());
                        }
                        else
                        {
                            System.out.println(firmwareFileName);
                            // OTA support is checked only when the application index points at a
                            // device the service still holds; bOtaSupport is set by
                            // onServicesDiscovered.
                            if (mApplication.deviceIndex >= 0 && mApplication.mBluetoothLeService.GetAntilostDeviceCount() > mApplication.deviceIndex) {
                                if (bOtaSupport == false) {
                                    showToast(R.string.dfu_status_not_support);
                                    return;
                                }
                            }
                            // The spinner stays up until updateProgressBar hides or replaces it; a
                            // successful download then starts the OTA there.
                            mUpdateProgressDialog.show();
                            (new UpdateFirmwareThread()).start();
                        }
                }
            });

            viewHolder.infoFirmware.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firmwareFileName = firmwareFileList.get(position);
                    // Swaps the last three characters for txt, so fw_0105.bin becomes fw_0105.txt,
                    // looked up under the same storage root.
                    String infoFileName = firmwareFileName.substring(0, firmwareFileName.length() - 3);
                    infoFileName += "txt";

                    File dirSDCardPath = Environment.getExternalStorageDirectory();
                    File fileFirmwarePath = new File(dirSDCardPath, infoFileName);

                    if (!isInsideDirectory(dirSDCardPath, fileFirmwarePath)) {
                        showToast(R.string.dfu_sftp_status_download_info_faild);
                        return;
                    }

                    // A description already on storage is shown directly; otherwise it is fetched,
                    // and shown when PROGRESS_GET_INFO_SUCCESS arrives.
                    if (fileFirmwarePath.exists())
                    {
                        showFirmwareInfo();
                    }
                    else {
                        mUpdateProgressDialog.show();
                        (new GetFirmwareInfoThread()).start();
                    }
                }
            });

            return view;
        }
    }

    /**
     * Derives the same .txt name as the info button and downloads it with false as the second
     * argument. Failures here are only logged, so user feedback depends on the progress codes.
     */
    class GetFirmwareInfoThread extends Thread {
        @Override
        public void run() {
            try {
                FTP ftp = new FTP(context);
                String infoFileName = firmwareFileName.substring(0, firmwareFileName.length() - 3);
                infoFileName += "txt";
                System.out.println(infoFileName);
                ftp.downloadFirmware(infoFileName,false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads firmwareFileName with true as the second argument; the success code handled in
     * updateProgressBar then starts the transfer.
     */
    class UpdateFirmwareThread extends Thread {

        @Override
        public void run() {
            try {
                FTP ftp = new FTP(context);
                ftp.downloadFirmware(firmwareFileName, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists the remote firmware files off the UI thread, then hands the result to the adapter on
     * the UI thread, where the ListView reads the list.
     */
    class GetListFileFromFtp extends Thread {

        @Override
        public void run() {
            getFileListFlag = false;
            downloadFileFlag = false;

            FTP ftp = new FTP(context);
            final List<String> files = ftp.listFirmwareFiles();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Empties the old list before dropping it, then points the field at the new
                    // one and redraws.
                    firmwareFileList.clear();
                    firmwareFileList = files;
                    mFileListAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The GATT link exists only while the screen is in front: it is opened here and dropped in
        // onPause.
        connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only an established link is disconnected; the resulting state change closes the GATT in
        // the callback.
        disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDfuUpdateReceiver);
    }

    /**
     * Matches the action string checked again in mDfuUpdateReceiver.
     */
    private static IntentFilter makeDfuUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvonor.wdluo.redwoods.ota.FTP_PROGRESS");
        return intentFilter;
    }

    // negative values are FTP status codes, anything else is the download percentage
    private void updateProgressBar(int progress) {
        switch (progress) {
            case FTP.PROGRESS_CONNECTING:
                mUpdateProgressDialog.show();
                mUpdateProgressDialog.setMessage(getString(R.string.dfu_sftp_status_connecting));
                break;
            case FTP.PROGRESS_CONNECTED_SUCCESS:
                mUpdateProgressDialog.setMessage(getString(R.string.dfu_sftp_status_connected_success));
                break;
            case FTP.PROGRESS_CONNECTED_FAILD:
                mUpdateProgressDialog.hide();
                showToast(R.string.dfu_sftp_status_connected_faild);
                break;
            // A progress dialog's style must be set before it is shown, so the spinner is
            // dismissed and a new horizontal dialog with a 0 to 100 bar is built.
            case FTP.PROGRESS_DOWNLOADING:
                mUpdateProgressDialog.dismiss();
                mUpdateProgressDialog = new ProgressDialog(this);
                mUpdateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mUpdateProgressDialog.setCanceledOnTouchOutside(false);
                mUpdateProgressDialog.setMax(100);
                mUpdateProgressDialog.setIndeterminate(false);
                mUpdateProgressDialog.setProgress(0);
                mUpdateProgressDialog.setMessage(getString(R.string.dfu_sftp_status_downloading));
                mUpdateProgressDialog.show();
                break;
            // Same rebuild as for a firmware download, with the description text instead.
            case FTP.PROGRESS_GET_INFO:
                mUpdateProgressDialog.dismiss();
                mUpdateProgressDialog = new ProgressDialog(this);
                mUpdateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mUpdateProgressDialog.setCanceledOnTouchOutside(false);
                mUpdateProgressDialog.setMax(100);
                mUpdateProgressDialog.setIndeterminate(false);
                mUpdateProgressDialog.setProgress(0);
                mUpdateProgressDialog.setMessage(getString(R.string.dfu_sftp_status_downloading_info));
                mUpdateProgressDialog.show();
                break;
            // A finished firmware download leads straight into the OTA transfer for
            // firmwareFileName, once it has been checked again against the storage root.
            case FTP.PROGRESS_DOWNLOAD_SUCCESS:
                mUpdateProgressDialog.setMessage(getString(R.string.dfu_sftp_status_download_success));
                downloadFileFlag = true;
                // hide keeps the dialog object, so later status codes can show it again.
                mUpdateProgressDialog.hide();
                showToast(R.string.dfu_sftp_status_download_success);

                File dirSDCardPath = Environment.getExternalStorageDirectory();
                File firmwarePath = new File(dirSDCardPath, firmwareFileName);

                if (isInsideDirectory(dirSDCardPath, firmwarePath)) {
                    startOtaUpdate(firmwarePath.getAbsolutePath());
                }
                break;
            case FTP.PROGRESS_DOWNLOAD_FAILD:
                mUpdateProgressDialog.hide();
                showToast(R.string.dfu_sftp_status_download_faild);
                break;
            case FTP.PROGRESS_LIST_FILE_SUCCESS:
                getFileListFlag = true;
                mUpdateProgressDialog.setMessage(getString(R.string.dfu_sftp_status_list_file_success));

                mUpdateProgressDialog.hide();
                showToast(R.string.dfu_sftp_status_list_file_success);
                break;
            case FTP.PROGRESS_LIST_FILE_FAILD:
                mUpdateProgressDialog.hide();
                showToast(R.string.dfu_sftp_status_list_file_faild);
                break;
            case FTP.PROGRESS_LIST_FILE:
                mUpdateProgressDialog.setMessage(getString(R.string.dfu_sftp_status_list_file));
                break;
            case FTP.PROGRESS_GET_INFO_FAILD:
                mUpdateProgressDialog.hide();
                showToast(R.string.dfu_sftp_status_download_info_faild);
                break;
            // The description file is now on storage, so showFirmwareInfo can read it.
            case FTP.PROGRESS_GET_INFO_SUCCESS:
                mUpdateProgressDialog.hide();
                showFirmwareInfo();
                break;
            default:
                // For example 42 sets the bar to 42 of 100.
                mUpdateProgressDialog.setMessage(getString(R.string.dfu_sftp_status_downloading));
                mUpdateProgressDialog.setProgress(progress);
                System.out.println("progress = " + progress);
                break;
        }
    }

    /**
     * Runs on the main thread for each FTP_PROGRESS broadcast; a missing extra reads as 0 and goes
     * through the same switch.
     */
    private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(final Context context, final Intent intent) {

            System.out.println("----------->BroadcastReceiver");

            final String action = intent.getAction();
            if ("com.ixvonor.wdluo.redwoods.ota.FTP_PROGRESS".equals(action)) {
                final int progress = intent.getIntExtra("com.ixvonor.wdluo.redwoods.ota.EXTRA_DATA", 0);
                updateProgressBar(progress);
            }
        }
    };

    /**
     * Rebuilds the .txt name from firmwareFileName, reads the whole file decoded as GBK, and shows
     * it in a dialog whose one button closes it.
     */
    private void showFirmwareInfo() {
        String fileName = firmwareFileName.substring(0, firmwareFileName.length() - 3);
        fileName += "txt";

        File dirSDCardPath = Environment.getExternalStorageDirectory();
        File fileFirmwarePath = new File(dirSDCardPath, fileName);
        if (!isInsideDirectory(dirSDCardPath, fileFirmwarePath)) {
            return;
        }
        System.out.println(fileFirmwarePath.getAbsolutePath());
        System.out.println(fileFirmwarePath.getName());

        try {
            FileInputStream instream = new FileInputStream(fileFirmwarePath);
            InputStreamReader inputreader = new InputStreamReader(instream, "GBK");
            BufferedReader buffreader = new BufferedReader(inputreader);
            // The buffer is sized by the file's byte count, which is at least its character count
            // in GBK, so one read has room for the whole text.
            char[] chars = new char[(int) fileFirmwarePath.length()];
            int length = buffreader.read(chars);
            buffreader.close();
            // read returns -1 when the stream is already at its end; Math.max turns that into an
            // empty message.
            String content = String.valueOf(chars, 0, Math.max(length, 0));

            new AlertDialog.Builder(this)
                    .setMessage(content)
                    .setTitle("固件信息")//标题
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();

        } catch (java.io.FileNotFoundException e) {
            // A missing or unreadable file is only logged, and no dialog appears.
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overloads for a string resource id and for literal text.
     */
    private void showToast(int id){
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }
    private void showToast(String content){
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * These match the values of BluetoothProfile's disconnected, connecting and connected states,
     * which is why the GATT callback stores newState directly.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Non-null from the first connect until a disconnect, a timeout or close releases it.
     */
    public BluetoothGatt mBluetoothGatt = null;
    public BluetoothDevice mBleDevice = null;
    /**
     * Written from the UI thread, the GATT callback and the timer thread.
     */
    public int mConnectionState = STATE_DISCONNECTED;

    public BluetoothManager mBluetoothManager;

    /**
     * Reuses an existing GATT if the link dropped without it being closed; otherwise it opens a
     * new one with autoConnect false. Both paths start a five-second timeout. Returns false when
     * there is no adapter or device, when a connection is already connecting or connected, or when
     * the reconnect call fails.
     */
    public boolean connect() {
        if (mBluetoothAdapter == null || mBleDevice == null) {
            return false;
        }
        // Locks on the activity so that connect, disconnect and close do not interleave.
        synchronized (this) {
            if (mBluetoothGatt != null && mConnectionState == STATE_DISCONNECTED) {
                if (mBluetoothGatt.connect()) {
                    mConnectionState = STATE_CONNECTING;
                    startTimer(5);
                    System.out.println("调试标志：连接一个已有设备！");
                    return true;
                } else {
                    return false;
                }
            }
            if (mConnectionState == STATE_DISCONNECTED) {
                mBluetoothGatt = mBleDevice.connectGatt(this, false, mGattCallback);
                mConnectionState = STATE_CONNECTING;
                startTimer(5);
                System.out.println("调试标志：新建一个连接设备！");
                return true;
            }
            return false;
        }
    }

    public void disconnect() {
        if (mBluetoothAdapter == null) {
            return;
        }
        synchronized (this) {
            if (mBluetoothGatt != null && mConnectionState == STATE_CONNECTED) {
                mBluetoothGatt.disconnect();
            }
        }
    }

    /**
     * Disconnects and releases the GATT at once, unlike disconnect, which leaves the closing to
     * the callback.
     */
    public void close() {
        synchronized (this) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
                System.out.println("开始连接设备：调用设备关闭连接函数");
            }
        }
    }

    /**
     * These callbacks arrive on a Bluetooth binder thread, not the UI thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // State changes with a non-success status are ignored, leaving mConnectionState as it
            // was until the timer or a later callback changes it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mConnectionState = newState;

                if (mConnectionState == STATE_CONNECTED) {
                    // Service discovery then decides bOtaSupport in onServicesDiscovered.
                    mBluetoothGatt.discoverServices();
                }
                // A drop stops any running transfer and its polling, and clears the GATT so that
                // the next connect builds a new one.
                if (mConnectionState == STATE_DISCONNECTED) {
                    updateManager.otaStop();
                    mStopUpdate = true;
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                    System.out.println("开始连接设备：设备连接断开");
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mBluetoothGatt != null) {
                    //第一步：判断是否支持OTA
                    if (mBluetoothGatt.getService(bleGlobalVariables.UUID_QUINTIC_OTA_SERVICE) != null)
                    {
                        System.out.println("调试标志：支持OTA");
                        bOtaSupport = true;
                    }
                    //不支持OTA，则不执行相关計
                    else {
                        System.out.println("调试标志：不支持OTA");
                        bOtaSupport = false;
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each successful write is reported to the manager; a failed one posts its status code
            // as an error and ends polling.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                updateManager.notifyWriteDataCompleted();
            } else {
                String errmsg = "Gatt write fail,errCode:" + status;
                SendUpdateMsg(ERROR_CODE, "ERROR_CODE", errmsg);
                mStopUpdate = true;
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification's value is handed to the manager's result handler.
            updateManager.otaGetResult(characteristic.getValue());
        }
    };


    /**
     * One Timer shared by all connection attempts; each call to startTimer adds a one-shot task.
     */
    public Timer connectTimer = new Timer();
    public boolean ConnectionTimeoutFlag;

    /**
     * Fires once at now plus the given seconds, so 5 gives 5000 ms. If the link is still
     * connecting then, it is marked disconnected, the GATT is closed and cleared, and a toast is
     * posted to the UI thread. An attempt that has already connected or dropped is left alone.
     */
    void startTimer(int seconds) {
        ConnectionTimeoutFlag = false;
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mConnectionState == STATE_CONNECTING) {
                    mConnectionState = STATE_DISCONNECTED;
                    ConnectionTimeoutFlag = true;
                    if (mBluetoothGatt != null) {
                        System.out.println("开始连接设备:设备被超时关闭");
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showToast("连接设备超时");
                        }
                    });
                    System.out.printf("连接超时");
                }
            }
        }, new Date(System.currentTimeMillis() + seconds * 1000));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the menu has no items.
        return true;
    }
}
