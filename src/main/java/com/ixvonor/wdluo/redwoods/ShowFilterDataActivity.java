/*
 * Shows the measurements recorded by the current device between two timestamps passed in the
 * intent, and exports them to CSV. onCreate parses both extras and starts LoadDataThread, which
 * queries the database by the device's mesh address, appends rows to the adapter, and then posts
 * messages to the main-thread handler. The handler shows and dismisses the loading dialog,
 * attaches the adapter and reports an empty result. Row 0 of the list is a header, so list
 * position p maps to dataArrayList index p-1. The title-bar button writes the CSV to the external
 * cache directory and then opens it with a view intent.
 */
package com.ixvonor.wdluo.redwoods;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvonor.datasaving.RedwoodsDataBase;
import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShowFilterDataActivity extends Activity {

    /**
     * Supplies the Bluetooth service, the selected device index and the database, all read by the
     * load thread and the export code.
     */
    CustomApplication mApplication;
    String startDateTime;
    String endDateTime;
    HistoryDataCornerListView mCornerListView;
    ShowFilterDataAdapter mShowFilterDataAdapter;
    /**
     * Starts empty so the adapter constructor and the export button see a list before loading
     * finishes; LoadDataThread replaces it with the query result.
     */
    ArrayList<RedwoodsDataBase.RedwoodsData> dataArrayList = new ArrayList<>();
    /**
     * Set by ExportToCSV and handed to openFile, which rebuilds the same path under the external
     * cache directory.
     */
    String filename = "";
    ProgressDialog mLoadDataDialog;

    Button mButton;

    /**
     * Message codes sent from LoadDataThread to handler, in this order: show first, dismiss after
     * the query.
     */
    static final int MSG_SHOW_DIALOG = 0;
    static final int MSG_DISMISS_DIALOG = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (CustomApplication)getApplication();
        // The custom title feature must be requested before setContentView, and setFeatureInt
        // after it, or the title bar layout is not applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_show_filter_data);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.history_list_titlebar_layout);
        mCornerListView = (HistoryDataCornerListView)findViewById(R.id.show_filter_data_list);

        startDateTime = getIntent().getStringExtra("StartDateTime");
        endDateTime = getIntent().getStringExtra("EndDateTime");
        // Both extras are parsed with the compact 14-digit pattern, so the caller must pass
        // strings in that form.
        long statTime = DateTime.getDateTimeMillisecond(startDateTime,"yyyyMMddHHmmss");
        long endTime = DateTime.getDateTimeMillisecond(endDateTime,"yyyyMMddHHmmss");
        // Built before the thread starts because the thread appends to it; at this point
        // dataArrayList is still empty, so only the header row exists.
        mShowFilterDataAdapter = new ShowFilterDataAdapter();
        LoadDataThread loadDataThread = new LoadDataThread(statTime,endTime);
        loadDataThread.start();


        Log.d(Strings.TAG(this),"startDateTime: "+startDateTime);
        Log.d(Strings.TAG(this),"endDateTime: "+endDateTime);
        Log.d(Strings.TAG(this),"statTime: "+statTime);
        Log.d(Strings.TAG(this),"endTime: "+endTime);

        mButton = (Button)findViewById(R.id.historyTitleBar);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(dataArrayList != null){
                   ExportToCSV(dataArrayList);
               }
            }
        });
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so it runs messages
     * on the main looper where views and dialogs may be touched.
     */
    public  Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // 显示对话框
                case MSG_SHOW_DIALOG:
                    // Indeterminate progress dialog; stored so the dismiss message can close it,
                    // which relies on this message being handled first.
                    mLoadDataDialog = ProgressDialog.show(ShowFilterDataActivity.this, "",getBaseContext().getResources().getText(R.string.loading_data), true);
                    break;
                // 取消对话框
                case MSG_DISMISS_DIALOG:
                    // The adapter is attached only after loading, so the list first draws with the
                    // header and all result rows already appended.
                    mCornerListView.setAdapter(mShowFilterDataAdapter);
                    mCornerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            showDataDetails(position);
                        }
                    });

                    mShowFilterDataAdapter.notifyDataSetChanged();

                    mLoadDataDialog.dismiss();
                    // An empty query result shows a prompt whose only button closes the activity.
                    if(dataArrayList.size()<= 0){
                        AlertDialog.Builder dialog =
                                new AlertDialog.Builder(ShowFilterDataActivity.this).setTitle(getBaseContext().getResources().getText(R.string.prompt)).
                                        setMessage(getBaseContext().getResources().getText(R.string.no_data)).
                                        setPositiveButton(getBaseContext().getResources().getText(R.string.determine), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                        dialog.create().show();
                    }
                    break;
            }

        }
    };

    /**
     * Carries the parsed start and end times in milliseconds into the database query off the main
     * thread.
     */
    class LoadDataThread extends Thread
    {
        long statTime;
        long endTime;
        LoadDataThread(long stime,long etime){
            statTime = stime;
            endTime = etime;
        }

        @Override
        public void run(){
            super.run();
            handler.sendEmptyMessage(MSG_SHOW_DIALOG);
            // Restricts the query to the device currently selected in the application by its mesh
            // address.
            Long meshAddr = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).meshAddr;
            dataArrayList = mApplication.mRedwoodsDataBase.searchDataWithMeasureTime(statTime,endTime,meshAddr);
            // Appends the new rows to the adapter's row list from this thread, before the dismiss
            // message triggers notifyDataSetChanged.
            mShowFilterDataAdapter.UpdateDataList();
            handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
        }
    }



    /**
     * Position 0 is the header row and is ignored; any other position p shows
     * dataArrayList.get(p-1), so tapping row 3 shows the third measurement.
     */
    void showDataDetails(int position){
        if (position > 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getBaseContext().getResources().getText(R.string.details));
            String prductName  = "";
            String userName  = "";
            String measureTime  = "";
            String Longitude = "";
            String Latitude = "";
            String altitude = "";
            String measurements = "";

            prductName = (String) getBaseContext().getResources().getText(R.string.product_name);
            userName = (String) getBaseContext().getResources().getText(R.string.user_name);
            measureTime = (String) getBaseContext().getResources().getText(R.string.measure_time);
            Longitude = (String) getBaseContext().getResources().getText(R.string.Measuring_longitude);
            Latitude = (String) getBaseContext().getResources().getText(R.string.measuring_latitude);
            altitude = (String) getBaseContext().getResources().getText(R.string.altitude);
            measurements = (String) getBaseContext().getResources().getText(R.string.r_measurements);


            // Numbers use "%.2f" in the default locale here, while the list shows one decimal; a
            // value of 12.36 reads "12.4" in the list and "12.36" in this dialog.
            dialog.setMessage(prductName+"："+dataArrayList.get(position-1).productName+"\n" +
                    userName+"："+dataArrayList.get(position-1).userName+"\n" +
                    measureTime+"："+DateTime.getDateTimeString(dataArrayList.get(position-1).measureTime,"yyyy-MM-dd HH:mm:ss")+"\n" +
                    Longitude+"："+String.format("%.2f",dataArrayList.get(position-1).longitude)+"\n" +
                    Latitude+"："+String.format("%.2f",dataArrayList.get(position-1).latitude)+"\n" +
                    altitude+"："+String.format("%.2f",dataArrayList.get(position-1).altitude)+"\n" +
                    measurements+"："+String.format("%.2f",dataArrayList.get(position-1).value)+"\n");

            // The empty handler leaves the default behaviour, which only closes the dialog.
            dialog.setPositiveButton(getBaseContext().getResources().getText(R.string.determine), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            dialog.create().show();
        }
    }

    /**
     * Keeps one map per row with the keys UserName, MeasureTime and MeasureValue; entry 0 holds
     * localized column titles, and the rest are measurements in query order.
     */
    private class ShowFilterDataAdapter extends BaseAdapter {
        private List<Map<String, String>> mRowList = null;
        private LayoutInflater mInflator;

        public ShowFilterDataAdapter() {
            super();

            mInflator = getLayoutInflater();
            mRowList = new ArrayList<>();
            Map<String, String> map0 = new HashMap<>();
            // The header row reuses the same keys so getView binds it exactly like a data row.
            map0.put("UserName",(String) getBaseContext().getResources().getText(R.string.r_name));
            map0.put("MeasureTime", (String) getBaseContext().getResources().getText(R.string.r_time));
            map0.put("MeasureValue", (String) getBaseContext().getResources().getText(R.string.r_measurements));
            mRowList.add(map0);
            if(dataArrayList != null) {
                for (int i = 0; i < dataArrayList.size(); i++) {
                    Map<String, String> mapi = new HashMap<>();
                    mapi.put("UserName", dataArrayList.get(i).userName);
                    // The newline in the pattern puts the date and the time on two lines inside
                    // the cell.
                    mapi.put("MeasureTime", DateTime.getDateTimeString(dataArrayList.get(i).measureTime, "yyyy-MM-dd\nHH:mm:ss"));
                    mapi.put("MeasureValue", String.format("%.1f", dataArrayList.get(i).value));
                    mRowList.add(mapi);
                }
            }
        }

        /**
         * Appends after the existing rows without clearing them, so each call adds another copy of
         * the current results below the header.
         */
        public void UpdateDataList(){
            if(dataArrayList != null) {
                for (int i = 0; i < dataArrayList.size(); i++) {
                    Map<String, String> mapi = new HashMap<>();
                    mapi.put("UserName", dataArrayList.get(i).userName);
                    mapi.put("MeasureTime", DateTime.getDateTimeString(dataArrayList.get(i).measureTime, "yyyy-MM-dd\nHH:mm:ss"));
                    mapi.put("MeasureValue", String.format("%.1f", dataArrayList.get(i).value));
                    mRowList.add(mapi);
                }
            }
        }
        @Override
        public int getCount() {
            return mRowList.size();
        }

        @Override
        public Object getItem(int i) {
            return mRowList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; callers use the position instead.
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // Inflates and caches the child views in a ViewHolder only for new views; recycled
                // views reuse the holder from their tag.
                view = mInflator.inflate(R.layout.data_filter_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.get_data_detail = (ImageView)view.findViewById(R.id.date_time_filter_getdata);
                viewHolder.user_name = (TextView) view.findViewById(R.id.date_time_filter_username);
                viewHolder.measure_date_time = (TextView) view.findViewById(R.id.measure_date_time);
                viewHolder.measure_value = (TextView) view.findViewById(R.id.measure_value);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }


            Map<String, String> item = (Map<String, String>) this.getItem(position);
            if (item != null) {
                // Visibility is set in both branches because a recycled header view can be reused
                // for a data row and the reverse.
                if(position == 0) {
                    //title
                    viewHolder.get_data_detail.setVisibility(View.INVISIBLE);
                }
                else{
                    viewHolder.get_data_detail.setVisibility(View.VISIBLE);
                }
                viewHolder.user_name.setText(item.get("UserName"));
                viewHolder.measure_date_time.setText(item.get("MeasureTime"));
                viewHolder.measure_value.setText(item.get("MeasureValue"));
            }
            // Rebound on every call so the icon captures the current position; on the header,
            // showDataDetails(0) does nothing.
            viewHolder.get_data_detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDataDetails(position);
                }
            });
            return view;
        }

        class ViewHolder {
            ImageView get_data_detail;
            TextView user_name;
            TextView measure_date_time;
            TextView measure_value;
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_show_filter_data, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * MIME types chosen by openFile from the file extension.
     */
    private static final String DATA_TYPE_EXCEL = "text/csv";
    private static final String DATA_TYPE_ALL = "*/*";

    /**
     * Builds a CSV of listData and opens it. The header row and filename are Chinese for
     * "ChineseDisplay" and English for any other setting. Numbers use Locale.US, so a comma never
     * appears inside one. Rows whose productName is "invalid" are rewritten in place with the
     * device's product name, so the change persists in dataArrayList.
     */
    public void ExportToCSV(final ArrayList<RedwoodsDataBase.RedwoodsData> listData) {
        // The device's language setting picks the header language, and the product name fills rows
        // marked "invalid".
        String language = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.LanguageDisplayType;
        String productName = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.ProductName;
        StringBuffer strbuf = new StringBuffer();

        // Dots instead of colons in the time keep ':' out of the file name, since common file
        // systems reject it.
        String sdate = DateTime.getDateTimeString(System.currentTimeMillis(), "yyyy-MM-dd HH.mm.ss");
        // Any setting other than "ChineseDisplay", including an empty one, produces English
        // headers and an English file name.
        if (!language.isEmpty() && language.equals("ChineseDisplay")) {
            strbuf.append("产品名称"+",用户名称"+",测量时间"+",测量经度"+",测量纬度"+",海拔高度"+",测量值"+"\r\n");
            filename = "测量数据_" + sdate + ".csv";
        } else {
            strbuf.append("product name"+",user name"+",measure time"+",Measuring longitude"+",measuring latitude"+",altitude"+",measurements"+"\r\n");
            filename = "Measurement data_" + sdate + ".csv";
        }

        // Each row ends with "\r\n" like the header, and its four numbers use two decimals.
        for (RedwoodsDataBase.RedwoodsData model : listData) {
            if(model.productName.equals("invalid")){
                model.productName = productName;
            }
            strbuf.append(model.productName+","+model.userName+","+DateTime.getDateTimeString(model.measureTime,
                    "yyyy-MM-dd HH:mm:ss")+","+String.format(Locale.US,"%.2f",model.longitude)+","+String.format(Locale.US,"%.2f",model.latitude)+","+String.format(Locale.US,"%.2f",model.altitude)+","+String.format(Locale.US,"%.2f",model.value)+"\r\n");
        }

        try {
            String excelStr = strbuf.toString();

            // Export to SDCard
            File file = new File(getExternalCacheDir(), filename);
            // The file goes to the app's external cache directory, replacing any file with the
            // same name; the three bytes written next are the UTF-8 byte order mark, which lets
            // spreadsheet programs read the Chinese text as UTF-8.
            OutputStream os = new FileOutputStream(file);
            //可加可不加,添加头 正常打开文件的话
            os.write(0xef);
            os.write(0xbb);
            os.write(0xbf);

            // getBytes() uses the platform default charset, which is UTF-8 on Android and matches
            // the byte order mark.
            os.write(excelStr.getBytes());
            os.close();
            // A success toast appears only for "ChineseDisplay" or "EnglishDisplay"; any other
            // setting exports silently.
            if(!language.isEmpty() && language.equals("ChineseDisplay")){
                Toast.makeText(getApplicationContext(), "文件导出成功！请到系统文件Android/data/com.ixvonor.wdluo.redwoods查看,文件名:"+filename, Toast.LENGTH_SHORT).show();
            }else if(!language.isEmpty() && language.equals("EnglishDisplay")) {
                Toast.makeText(getApplicationContext(), "The file was exported successfully! Please go to the system file Android/data/com.ixvonor.wdluo.redwoods to view the file name:"+filename, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when writing threw, and openFile's existence check reports the case where no
        // file was created.
        openFile(filename);
    }

    /**
     * Takes a name relative to the external cache directory, not a full path, and opens it in
     * another app when the file exists.
     */
    private void openFile(String filePath) {

        File file = new File(getExternalCacheDir(), filePath);
        // A missing file gets a localized toast for the two known language settings and nothing
        // else.
        if (!file.exists()) {
            String language = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.LanguageDisplayType;
            if (!language.isEmpty() && language.equals("ChineseDisplay")) {
                Toast.makeText(this, "打开失败，原因：文件已经被移动或者删除", Toast.LENGTH_SHORT).show();
            } else if (!language.isEmpty() && language.equals("EnglishDisplay")) {
                Toast.makeText(this, "Open failed, reason: the file has been moved or deleted", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        String end = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()).toLowerCase(Locale.getDefault());
        String type = "";
        if ("csv".equals(end)) {
            type = DATA_TYPE_EXCEL;
        } else {
            type = DATA_TYPE_ALL;
        }

        // If no installed app handles the type, the exception is caught and the file simply
        // remains in the cache directory.
        Intent targetIntent = generateCommonIntent(filePath, type);
        try {
            startActivity(targetIntent);
        } catch (ActivityNotFoundException e) {
            // No app on the device views this type; the exported file stays where the toast said.
            e.printStackTrace();
        }
    }

    /**
     * Builds an ACTION_VIEW intent for the file in the external cache directory with the given
     * MIME type.
     */
    private Intent generateCommonIntent(String fileName, String dataType) {
        Intent targetIntent = new Intent();
        // Needed when the intent opens another app's activity outside this task.
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        targetIntent.setAction(Intent.ACTION_VIEW);
        Uri data;
        File file = new File(getExternalCacheDir(), fileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {   // 判读版本是否在7.0以上
            targetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 给目标应用一个临时授权
            // The authority must match a FileProvider declared for this app, and the
            // read-permission flag above lets the receiving app open the URI.
            data = FileProvider.getUriForFile(getApplicationContext(), "com.ixvonor.wdluo.redwoods.fileProvider", file);
        } else {
            // Before Android 7.0, a plain file URI is accepted by the receiving app.
            data = Uri.fromFile(file);
        }
        targetIntent.setDataAndType(data, dataType);
        return targetIntent;
    }
}
