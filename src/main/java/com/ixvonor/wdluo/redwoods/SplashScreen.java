/*
 * Runs the app's launch sequence. On first start a non-cancelable dialog shows the agreement text
 * with two tappable links, and agreeing stores the FStart flag; later starts skip the dialog. From
 * there, requestPositioning checks in turn that GPS is on, that location permission is granted,
 * that the device has BLE and that Bluetooth is enabled. A failed step opens a settings screen or
 * system prompt, and the chain resumes from onActivityResult or onRequestPermissionsResult. Once
 * every step passes, the code opens the database and binds both services: the mesh connection
 * opens login, and the scan callbacks store and upload readings.
 */
package com.ixvonor.wdluo.redwoods;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvonor.datacheck.MeasDataCheck;
import com.ixvonor.datasaving.CDeviceUtil;
import com.ixvonor.datasaving.RedwoodsDataBase;
import com.ixvonor.wdluo.redwoods.ble.DataType.UINotifyData;
import com.ixvonor.wdluo.redwoods.meshble.util.Strings;
import com.ixvonor.wdluo.redwoods.persistence.RedwoodsDataMemCache;
import com.ixvonor.wdluo.redwoods.register.UserLoginActivity;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SplashScreen extends Activity {
    private static final int REQUEST_COARSE_LOCATION = 0;//申请地理位置的标识码
    /**
     * Request code for the system Bluetooth-enable prompt; onActivityResult matches it, binding
     * the services on OK and finishing on cancel.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    /**
     * Shares the value 1 with REQUEST_ENABLE_BLUETOOTH, but the two are used by different
     * callbacks (permissions versus activity results), so they never collide.
     */
    private static final int LOCATION_CODE = 1;
    private LocationManager lm;//定位管理器

    /**
     * Application object shared with other screens; the database, both services, the location
     * values and the data-check tables used here all live on it.
     */
    private CustomApplication mApplication;
    /**
     * Set from the bindService calls; onDestroy unbinds both connections only when it is true.
     */
    private boolean mIsBound;
    private RedwoodsDataMemCache mRedwoodsDataMemCache;


    //计算存储的数据
    RedwoodsDataBase.RedwoodsData saveRedwoodsData;
    /**
     * Last value returned by MeasDataCheck in saveData; it changes only when verification runs.
     */
    double dataShow = 0.0;
    String redwoodsSettingsPName = "";  //重新赋值的本地配置名字
    /**
     * Replaced on each saveData call by the parsed reading, then updated with the final product
     * name and value.
     */
    UINotifyData uiNotifySaveData = new UINotifyData();

    //密钥对象
    AES aes = new AES();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = (CustomApplication) getApplication();

        setContentView(R.layout.splashscreen);

        // Shows the agreement dialog only on first start; its agree button calls
        // requestPositioning itself.
        isFStart();

        SharedPreferences preferences = getSharedPreferences("SHARE_APP_TAG_1", MODE_PRIVATE);

        // The dialog does not block, so on first start this still reads true and the chain waits
        // for the agree button; on later starts it is false and the checks begin at once.
        Boolean isFirstStart = preferences.getBoolean("FStart", true);


        //初始化密钥
        aes.AES_Init();

        //第一次启动不进行跳转
        if (!isFirstStart){
            requestPositioning();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Builds a TextView holding the agreement with tappable links, then shows it in a
     * non-cancelable dialog only while FStart is missing or true. The positive button
     * (R.string.select) exits the process, and the negative button (R.string.agree) stores
     * FStart=false and continues to requestPositioning.
     */
    public void isFStart(){
        SharedPreferences preferences = getSharedPreferences("SHARE_APP_TAG_1", MODE_PRIVATE);

        Boolean isFirstStart = preferences.getBoolean("FStart", true);

        TextView textView = new TextView(this);
        SpannableString spannableString = modifyFont();
        // Turns web URLs in the text into links; LinkMovementMethod on the view is what lets these
        // links and the custom spans react to taps.
        Linkify.addLinks(spannableString, Linkify.WEB_URLS);
        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        if (isFirstStart) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.tips)
                    .setView(textView)
                    .setCancelable(false)
                    .setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //不同意授权系统自动退出
                            System.exit(0);
                        }
                    })
                    .setNegativeButton(R.string.agree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // commit writes synchronously, so the flag is saved before the checks
                            // start and later launches skip the dialog.
                            preferences.edit().putBoolean("FStart", false).commit();
                            dialog.dismiss();
                            requestPositioning();
                        }
                    }).show();
        }

    }


    //修改Font
    public SpannableString modifyFont(){
        // Wraps the agreement string and, for Chinese or English locales only, marks two ranges as
        // links that open UserAgreementActivity with the extra "userA" or "privacyP". Each range
        // gets a ClickableSpan, drawn in colorPrimary without an underline, plus a
        // ForegroundColorSpan of the same color. Other languages get no links.
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.agreement));
        String language = Locale.getDefault().getLanguage();
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SplashScreen.this,UserAgreementActivity.class);
                intent.putExtra("clickableSpan","userA");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(SplashScreen.this,R.color.colorPrimary));
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SplashScreen.this,UserAgreementActivity.class);
                intent.putExtra("clickableSpan","privacyP");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(SplashScreen.this,R.color.colorPrimary));
                ds.setUnderlineText(false);
            }
        };
        // The ranges are fixed character offsets into R.string.agreement, so editing that text in
        // either language means updating them. For example, in Chinese, characters 114 up to 120
        // (end exclusive) open the user agreement and 121 up to 127 open the privacy policy.
        if ("zh".equals(language)){
            spannableString.setSpan(clickableSpan1,114,120,SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(clickableSpan2,121,127,SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.colorPrimary)),
                    114, 120, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.colorPrimary)),
                    121, 127, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        }else if ("en".equals(language)){
            spannableString.setSpan(clickableSpan1,345,359,SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(clickableSpan2,364,381,SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.colorPrimary)),
                    345, 359, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.colorPrimary)),
                    364, 381, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return spannableString;
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Stores the mesh service on the application so saveData, the scan callbacks and later
            // screens can reach it, and initializes it before navigation.
            Log.d(Strings.TAG(SplashScreen.this), "onServiceConnected. ");
            mApplication.mBluetoothLeService = ((BluetoothMeshService.LocalBinder) service).getService();
            // If the mesh service fails to initialize, the splash finishes and no login follows.
            if (!mApplication.mBluetoothLeService.initialize()) {
                finish();
                return;
            }

            // Waits one second, then opens the login screen and finishes; the Handler posts to the
            // main thread, where this callback runs.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    //启动LoginActivity
                    Intent intent = new Intent(SplashScreen.this, UserLoginActivity.class);
                    startActivity(intent);
                    //关闭自身
                    finish();
                }
            }, 1000);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * The id fills both id and productID. The time is in milliseconds, as the database keeps it.
     */
    private RedwoodsDataBase.RedwoodsData generateData(Long id,double data,String productName) {
        // Copies the location last stored on the application into the reading; the value is raw
        // here, and saveData applies the unit conversion and verification afterwards.
        RedwoodsDataBase.RedwoodsData redwoodsData = mApplication.mRedwoodsDataBase.new RedwoodsData();
        redwoodsData.value = data;
        redwoodsData.altitude = mApplication.altitude;
        redwoodsData.latitude = mApplication.latitude;
        redwoodsData.longitude = mApplication.longitude;
        redwoodsData.id = id;
        redwoodsData.productID = id.toString();
        redwoodsData.measureTime = System.currentTimeMillis();
        redwoodsData.productName = productName;
        return redwoodsData;
    }

    private final ServiceConnection mCastBleConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registers the callbacks before starting the scan, so each found device and reading
            // goes through them.
            mApplication.mCastBleService = ((BleScanService.LocalBinder) service).getService();
            mApplication.mCastBleService.register(new BleScanService.CastBleCallBack() {
                @Override
                public void onDevice(Long mesh_address) {
                    // Wraps each reported mesh address with the scan service's mFoundDevice and
                    // caches it in the mesh service, which must already be set by
                    // mServiceConnection.
                    RedwoodsDevice device = new RedwoodsDevice(getApplicationContext());
                    device.meshAddr = mesh_address;
                    device.mBleDevice = mApplication.mCastBleService.mFoundDevice;
                    mApplication.mBluetoothLeService.CacheDevice(device);
                }

                @Override
                public void onData(String data) {
                    try {
                        // saveData stores the reading locally and leaves it in saveRedwoodsData;
                        // the lines below convert that same object's time (for example, 5000 ms
                        // becomes 5) and upload it. An exception anywhere here is logged and the
                        // upload is skipped.
                        saveData(data);
                        // stored in milliseconds; the cloud takes seconds
                        saveRedwoodsData.measureTime = saveRedwoodsData.measureTime / 1000;
                        CDeviceUtil.sendDataToNet(saveRedwoodsData);
                    }catch (Exception e){
                        Log.w(Strings.TAG(SplashScreen.this), "sendDatatoServer exception.");
                        e.printStackTrace();
                    }
                }
            });
            mApplication.mCastBleService.startScanning();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    //设置返回
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Bluetooth enable request returns here. On OK both services are bound.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Same setup as the Bluetooth-on branch in requestPositioning: open the
                    // database, then bind both services.
                    mApplication.mRedwoodsDataBase = new RedwoodsDataBase(this);
                    mIsBound = bindService(new Intent(this, BluetoothMeshService.class), mServiceConnection, BIND_AUTO_CREATE);
                    mIsBound = bindService(new Intent(this, BleScanService.class), mCastBleConn, BIND_AUTO_CREATE);
                    break;
                case Activity.RESULT_CANCELED:
                    // Refusing Bluetooth ends the splash without reaching login.
                    finish();
                    break;
                default:
                    break;
            }
        } else if (requestCode == 2) {
            // Request code 2 opens the login screen after one second, whatever the result code.
            System.out.println("resultCode = " + resultCode);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //启动LoginActivity
                    Intent intent = new Intent(SplashScreen.this, UserLoginActivity.class);
                    startActivity(intent);
                    //关闭自身
                    finish();
                }
            }, 1000);
        } else if (requestCode == 1315) {
            // back from the location settings: check GPS again
            requestPositioning();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mIsBound holds the result of whichever bindService ran last; both services are bound
        // together.
        if (mIsBound) {
            unbindService(mServiceConnection);
            unbindService(mCastBleConn);
        }
    }

    //计算存储的数据
    public void saveData(String data){
        // Parses the raw string and builds a reading, then adjusts it with the selected device's
        // settings. A custom product name replaces the parsed one unless it is empty or equals
        // either default name. A valid value (not -1.0) is converted to Fahrenheit when
        // UnitDisplay is ℉, and MeasDataCheck replaces it when EnableVerify is on and keys exist.
        // The final name and value go back into uiNotifySaveData, the logged-in account is
        // attached, and the reading is stored locally.
        uiNotifySaveData = new UINotifyData(data);
        saveRedwoodsData = generateData(uiNotifySaveData.getM_iID(),uiNotifySaveData.getM_dVal(),uiNotifySaveData.getM_strVal());

        SharedPreferences share = getSharedPreferences("LoginUserInfo", Activity.MODE_PRIVATE);
        // An empty string when no account is stored, so the reading is saved with an empty
        // userName.
        String account = share.getString("account", "");

        //获取配置信息
        redwoodsSettingsPName = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.ProductName;
        // Every setting is read from the device at mApplication.deviceIndex, not from the device
        // that sent this reading.
        String unitDisplay = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.UnitDisplay;

        //获取自定义名或者是默认名字
        if (!redwoodsSettingsPName.isEmpty() && !(redwoodsSettingsPName.equals(getString(R.string.default_setting_ProductName)))
                && !(redwoodsSettingsPName.equals(getString(R.string.default_setting_ProductNameTwo)))) {
            saveRedwoodsData.productName = redwoodsSettingsPName;
        }
        //获取开关状态
        boolean enableVerify = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.EnableVerify;
        //测量值有效
        if (saveRedwoodsData.value != -1.0){
            //单位
            if ("℉".equals(unitDisplay)){
                // Example: 25 °C gives 25 * 9 / 5 + 32 = 77 °F. Conversion runs before
                // verification, so the check keys are applied to the Fahrenheit value.
                saveRedwoodsData.value = saveRedwoodsData.value * 9 / 5 + 32;
            }
            //一对多误差，Keys有值同时开关不为false
            if (mApplication.mDataCheckKeys.size() != 0 && enableVerify) {
                List<Double> dataCheckKeysList = mApplication.mDataCheckKeys;
                Map<Double, Double> dataCheckHashMapList = mApplication.mDataCheckHashMap;
                dataShow = MeasDataCheck.dataCheckDisplay(saveRedwoodsData.value, dataCheckKeysList, dataCheckHashMapList);
                // The verified value overwrites the measured one for both storage and upload.
                saveRedwoodsData.value = dataShow;
            }

        }

        //存储赋值
        uiNotifySaveData.setM_strVal(saveRedwoodsData.productName);
        uiNotifySaveData.setM_dVal(saveRedwoodsData.value);

        saveRedwoodsData.userName = account;
        //数据存入数据库
        mApplication.mBluetoothLeService.saveDataLocal(saveRedwoodsData);
    }

    //位置请求
    public void requestPositioning(){
        //获取地理位置管理器
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        //GPS定位服务
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            //判断是否有定位权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult under LOCATION_CODE, which
                // repeats the BLE and Bluetooth steps below.
                Log.e("BRG", "没有定位权限");
                //申请定位权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_CODE);
            } else {
                // Without BLE the splash finishes and the Bluetooth steps below are skipped.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    Toast.makeText(this, "BLE is not supported", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                // A disabled adapter triggers the system prompt and the chain continues in
                // onActivityResult. Otherwise the database is opened and both services are bound
                // right away, which leads to login.
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);
                } else {
                    mApplication.mRedwoodsDataBase = new RedwoodsDataBase(this);
                    mIsBound = bindService(new Intent(this, BluetoothMeshService.class), mServiceConnection, BIND_AUTO_CREATE);

                    mIsBound = bindService(new Intent(this, BleScanService.class), mCastBleConn, BIND_AUTO_CREATE);
                }
            }
        } else {
            // GPS is off, so the code shows a toast and opens the location source settings instead
            // of continuing.
            Log.e("BRG", "系统检测到未开启GPS定位服务");
            Toast.makeText(this, "系统检测到未开启GPS定位服务", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Returning from the location settings runs requestPositioning again (onActivityResult).
            startActivityForResult(intent, 1315);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only LOCATION_CODE is handled. A grant repeats the BLE-support and Bluetooth-enabled
        // steps of requestPositioning, and an empty result array counts as a denial.
        switch (requestCode) {
            case LOCATION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        Toast.makeText(this, "BLE is not supported", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }

                    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);
                    } else {
                        mApplication.mRedwoodsDataBase = new RedwoodsDataBase(this);
                        mIsBound = bindService(new Intent(this, BluetoothMeshService.class), mServiceConnection, BIND_AUTO_CREATE);

                        mIsBound = bindService(new Intent(this, BleScanService.class), mCastBleConn, BIND_AUTO_CREATE);
                    }
                } else {
                    // On denial only a toast appears; no services are bound and login is not
                    // reached from here.
                    Toast.makeText(this, "定位权限被禁止，相关地图功能无法使用！", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
