/*
 * An Android bound service that runs a Bluetooth LE scan, keeps adverts from devices named VTRW1
 * or VTRW2, and turns them into temperature, humidity and product-name notifications. The scan
 * callback turns each advert into an int array (for VTRW2, a slice passed through AES_DecryptPkg),
 * and handleDataNotify posts it to a HandlerThread whose handler runs updateUI and then persist.
 * updateUI broadcasts each value and writes it to SharedPreferences. When the stored BIsStarted
 * flag is set and the device id equals MeshAddr, it also records each changed temperature in
 * m_mapData. Two timers started by initialize post to handlers: every 2000 ms one sends the record
 * nearest five seconds before the latest measure to the registered callback, and every 2200 ms the
 * other sets stopFlag from the ids seen since its previous tick. A client must bind, which runs
 * initialize, before calling startScanning.
 */
package com.ixvonor.wdluo.redwoods;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixvonor.dataparser.BroadcastParser;
import com.ixvonor.wdluo.redwoods.ble.DataType.UINotifyData;
import com.ixvonor.wdluo.redwoods.meshble.util.Arrays;
import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class BleScanService extends Service {
    private final IBinder mBinder = new LocalBinder();
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    final public static String BLE_BROADCAST_VALUE = "com.ixvonor.wdluo.redwoods.BLE_BROADCAST_VALUE";
    public final static String BLE_VALUE = "com.ixvonor.wdluo.redwoods.BLE_VALUE";

    private int DEV_PREFIX = 9000;
    private int DEV_MAX_ID = 9999;
    private int DEV_MIN_ID = 9000;

    private static final String UI_DATA_RAW = "data_raw";
    private static final String UI_DEVICE_MAC = "mac_addr";
    /**
     * Filled only by macToIndex, which stores each parsed id as its own value, so a lookup returns
     * the same number it was given.
     */
    private HashMap<Long, Long> m_mapMacIndex = new HashMap<Long, Long>();
    public ArrayList<String> deviceAddressList = new ArrayList<>();
    /** The device of the advert being handled, for the onDevice callback. */
    public BluetoothDevice mFoundDevice = null;
    /**
     * Keyed by the measure time in milliseconds. Each value is "id,temper,product,time", and
     * mHandlerData splits it back into those four fields.
     */
    private Map<Long,Object> m_mapData = new ConcurrentHashMap<Long, Object>();
    /**
     * Adverts shorter than this come out of byteArrToIntArr as an empty array, and
     * handleDataNotify, updateUI and persist all reject arrays below this length.
     */
    private static final int DATA_LEN = 27;
    private static final int UI_FRESH_PERIOD = 0;
    /**
     * Both periods are zero, so the two messages go out with no delay. PERSIST_SAVE_PERIOD is also
     * reused as the message code that both timer handlers check for.
     */
    private static final int PERSIST_SAVE_PERIOD = 0;
    private static final int UI_DATA_UPDATE = 1;
    private static final int PERSIST_DATA_UPDATE = 2;
    /**
     * The last two temperatures from the watched device; a record is added to m_mapData only when
     * they differ.
     */
    private double previousData = 0.0;
    private double currentData = 0.0;
    private long bMeasureTime = 0l;
    /**
     * Stays -1 until the first watched reading; a change of watched id clears m_mapData.
     */
    private long lastTimeMId = -1l;
    private final Handler handler = new Handler();

    /**
     * mHandlerData aims for the record measured this many milliseconds before bMeasureTime.
     */
    private static final int DATADIFFERENCETIME = 5000;
    private static final int DATADELAYTIME = 2000;
    private static final int STOPDELAYTIME = 2200;
    private Timer dataTimer;
    private Timer stopTimer;
    private Handler mHandler;

    // 绑定蓝牙类型
    private static final String BLE_CAST = "VTRW1";
    private static final String BLE_NAME = "VTRW2";
    // 绑定蓝牙扫描 返回回调的接口
    private  CastBleCallBack mCastBleCallBack = null;
    /**
     * 0 at start, set to 2 when a named device's advert is handled with a callback registered, and
     * set to 1 by a stop-timer tick that did not see the watched id; while it is 1, adverts not
     * named VTRW1 trigger a stop notification.
     */
    public int stopFlag = 0;

    UINotifyData uiNotifyDataProduct = new UINotifyData();
    UINotifyData uiNotifyDataTemper = new UINotifyData();
    UINotifyData uiNotifyDataHumidity = new UINotifyData();

    /**
     * Ids seen since the last stop-timer tick; an id is added once per advert, so duplicates are
     * normal, and each tick clears it.
     */
    ArrayList<Long> mIdList = new ArrayList<Long>();

    AES aes = new AES();

    public BleScanService() {

    }

    //新建一个绑定的 蓝牙扫描接口
    public void register(CastBleCallBack listener) {
        // Replaces any earlier listener; with null, the scan callback skips both named-device
        // branches except the VTRW1 data hand-off.
        this.mCastBleCallBack = listener;
    }

    //蓝牙扫描结果的回调接口
    public interface CastBleCallBack {
        //返回扫描到的deviceID

        void onDevice(Long ble_Mac);

        //返回测量数据的字符串
        void onData(String bleInfoStr);

    }

    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // initialize() may have stopped before the timers were made
        if (dataTimer != null) {
            dataTimer.cancel();
            stopTimer.cancel();
        }
        // Quitting the looper discards messages still queued for mHandler, so no updateUI or
        // persist runs after destroy.
        handlerThread.quit();
        super.onDestroy();
    }


    public class LocalBinder extends Binder {
        /**
         * Package-private, so only clients in this package can reach the service instance through
         * the binder.
         */
        BleScanService getService() {
            return BleScanService.this;
        }
    }


    // Code to manage Service lifecycle.
    @Override
    public IBinder onBind (Intent intent){
        Log.d(Strings.TAG(this), "bind.");
        // The result is ignored, so the binder is returned even without a Bluetooth adapter;
        // mHandler then stays null and handleDataNotify drops every advert.
        initialize();
        return mBinder;
    }



    /**
     * Returns false, before any timer or thread is started, when there is no BluetoothManager or
     * adapter.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }

        if (mBluetoothAdapter == null) {
            return false;
        }

        // Starts the timers before mHandler exists; their handlers never touch mHandler.
        threadHandler();

        // The thread must be started first; getLooper then waits until its looper is ready.
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {

                Bundle bd = msg.getData();
                int[] data_raw = bd.getIntArray(UI_DATA_RAW);
                String mac_addr = bd.getString(UI_DEVICE_MAC);
                switch(msg.what){
                    case UI_DATA_UPDATE:
                        // Drops any UI updates still queued behind this one, so during a burst of
                        // adverts the newer queued ones are skipped.
                        this.removeMessages(UI_DATA_UPDATE);
                        Log.i(Strings.TAG(BleScanService.this), "update ui " + mac_addr + " " + Arrays.intsToString(data_raw) + "   ");
                        BleScanService.this.updateUI(mac_addr, data_raw);
                        break;
                    case PERSIST_DATA_UPDATE:
                        this.removeMessages(PERSIST_DATA_UPDATE);
                        BleScanService.this.persist(mac_addr, data_raw);
                }
            }
        };
        return true;
    }


    /**
     * Byte 3 of the advert chooses the record: 0x07 carries temperature and humidity, 0x05 a
     * product name, and any other value is ignored. The UINotifyData fields are reused for every
     * advert, and their last state is read by the recording step.
     */
    void updateUI(String mac, int[] data_buff){
        if(data_buff.length < DATA_LEN){
            return;
        }

        switch (data_buff[3]){
            case 0x07:
                double temper = BroadcastParser.getDTemper(data_buff);
                double humidity = BroadcastParser.getDHumidity(data_buff);

                Log.d(Strings.TAG(this), "temper warm " + temper + " " + humidity);
                Long Id1 = macToIndex(mac);
                uiNotifyDataTemper.setM_iID(Id1);
                uiNotifyDataTemper.setM_iCMDType(UINotifyData.CMD_TYPE_DATA);
                uiNotifyDataTemper.setM_iDataType(UINotifyData.DATA_TEMPERATURE);
                uiNotifyDataTemper.setM_dVal(temper);
                sendValueBroadcast(uiNotifyDataTemper);
                saveTemperatureValue(uiNotifyDataTemper);

                uiNotifyDataHumidity.setM_iID(Id1);
                uiNotifyDataHumidity.setM_iCMDType(UINotifyData.CMD_TYPE_DATA);
                uiNotifyDataHumidity.setM_iDataType(UINotifyData.DATA_HUMIDITY);
                uiNotifyDataHumidity.setM_dVal(humidity);
                sendValueBroadcast(uiNotifyDataHumidity);
                saveHumidityValue(uiNotifyDataHumidity);

                // Only the device whose id equals the stored MeshAddr is recorded, and only while
                // BIsStarted is true; macToIndex never returns -1, so the default MeshAddr matches
                // nothing.
                SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferencesT", Context.MODE_PRIVATE);
                boolean BIsStarted = sharedPreferences.getBoolean("BIsStarted", false);
                Long MMeshAddr = sharedPreferences.getLong("MeshAddr", -1l);


                if(BIsStarted && Id1.longValue() == MMeshAddr.longValue()) {

                    // The history moves only for the watched device, so readings from other
                    // devices do not break the change check.
                    previousData = currentData;
                    currentData = temper;

                        if (lastTimeMId != Id1) {
                            lastTimeMId = Id1;
                            m_mapData.clear();
                        }
                        // With readings 21.5, 21.5, 21.6, the first 21.5 differs from the starting
                        // 0.0 and is recorded, the second is skipped, and 21.6 is recorded. A
                        // first reading of exactly 0.0 is never recorded.
                        if (currentData != previousData) {
                            //数据有更新，保存数据
                            bMeasureTime = System.currentTimeMillis();
                            StringBuffer stringBuffer1 = new StringBuffer();
                            stringBuffer1.append(Id1 + "," + temper + ",");

                            // The product name is used only when the latest product advert came
                            // from the same id; otherwise the field reads "invalid".
                            if (uiNotifyDataProduct.getM_iID() == Id1) {
                                stringBuffer1.append(uiNotifyDataProduct.getM_strVal() + ",");
                            } else {
                                stringBuffer1.append("invalid" + ",");
                            }

                            stringBuffer1.append(bMeasureTime);
                            // Keyed by milliseconds, so two changes within the same millisecond
                            // leave only the later one. The value is a StringBuffer, which
                            // mHandlerData reads through toString.
                            m_mapData.put(bMeasureTime, stringBuffer1);

                        }


                }
                break;
            case 0x05:
                String productName = BroadcastParser.getProductName(data_buff);
                Long Id = macToIndex(mac);
                uiNotifyDataProduct.setM_iID(Id);
                uiNotifyDataProduct.setM_iCMDType(UINotifyData.CMD_TYPE_FACTORY_INFO);
                uiNotifyDataProduct.setM_iDataType(2);
                uiNotifyDataProduct.setM_strVal(productName);
                sendValueBroadcast(uiNotifyDataProduct);
                saveProductInfo(uiNotifyDataProduct);
                break;
        }
    }

    /**
     * Posted in the same handleDataNotify call right after the UI message, both with zero delay,
     * so it runs after updateUI on the handler thread for the same advert.
     */
    void persist(String mac, int[] data_buff){
        if(data_buff.length < DATA_LEN){
            return;
        }

        switch (data_buff[3]){
            case 0x07:

                double temper = BroadcastParser.getDTemper(data_buff);
                double humidity = BroadcastParser.getDHumidity(data_buff);
                Long Id1 = macToIndex(mac);
                Log.d(Strings.TAG(this), "temper warm " + temper + " " + humidity);
                UINotifyData uiNotifyDataTemper1 = new UINotifyData();
                uiNotifyDataTemper1.setM_iID(Id1);
                uiNotifyDataTemper1.setM_iCMDType(UINotifyData.CMD_TYPE_DATA);
                uiNotifyDataTemper1.setM_iDataType(UINotifyData.DATA_TEMPERATURE);
                uiNotifyDataTemper1.setM_dVal(temper);
                break;
            case 0x05:
                String productName = BroadcastParser.getProductName(data_buff);
                Long Id = macToIndex(mac);
                UINotifyData uiNotifyDataTemper2 = new UINotifyData();
                uiNotifyDataTemper2.setM_iID(Id);
                uiNotifyDataTemper2.setM_iCMDType(UINotifyData.CMD_TYPE_FACTORY_INFO);
                uiNotifyDataTemper2.setM_iDataType(2);
                uiNotifyDataTemper2.setM_strVal(productName);
                break;
        }
    }

    public void startScanning(){
        // stopScanning must pass this same callback object for the scan to be stopped.
        mBluetoothAdapter.startLeScan(mDeviceFoundCallback);
    }

    public void stopScanning(){
        mBluetoothAdapter.stopLeScan(mDeviceFoundCallback);
    }


    /**
     * Builds two messages with the same payload, UI first and then persist. A short array or a
     * null mHandler, when initialize failed or has not run, drops the advert.
     */
    public void handleDataNotify(String mac_dev, int[] data_raw){
        if(data_raw.length < DATA_LEN || null == mHandler){
            return;
        }

        Message umsg = Message.obtain();
        umsg.what = UI_DATA_UPDATE;
        Bundle data_buff = new Bundle();
        data_buff.putIntArray(UI_DATA_RAW, data_raw);
        data_buff.putString(UI_DEVICE_MAC, mac_dev);
        umsg.setData(data_buff);
        mHandler.sendMessageDelayed(umsg, UI_FRESH_PERIOD);

        Message pmsg = Message.obtain();
        pmsg.what = PERSIST_DATA_UPDATE;
        Bundle pdata_buff = new Bundle();
        pdata_buff.putIntArray(UI_DATA_RAW, data_raw);
        pdata_buff.putString(UI_DEVICE_MAC, mac_dev);
        pmsg.setData(pdata_buff);
        mHandler.sendMessageDelayed(pmsg, PERSIST_SAVE_PERIOD);

    }

    private BluetoothAdapter.LeScanCallback mDeviceFoundCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] data) {
            String deviceAddr = device.getAddress();
            // Overwritten for every advert, whatever the device name.
            mFoundDevice = device;
            String deviceName = device.getName();

            int[] data_buff = byteArrToIntArr(data);
            if(deviceName != null && deviceName.compareTo(BLE_CAST) == 0)
            {
                if(mCastBleCallBack != null) {
                    stopFlag = 2;
                    Log.d(Strings.TAG(BleScanService.this), "on CallBack. " + deviceAddr);
                    Long Id = macToIndex(deviceAddr);
                    mCastBleCallBack.onDevice(Id);
                    // Builds a label from the name and the last two characters of the address, so
                    // "AA:BB:CC:DD:EE:3F" gives "VTRW1 3F"; CacheDeviceAddress keeps one copy of
                    // each label.
                    String DeviceAdd = "VTRW1 " + deviceAddr.substring(deviceAddr.length() - 2);
                    CacheDeviceAddress(DeviceAdd);
                    mIdList.add(Id.longValue());
                }
                Log.d(Strings.TAG(BleScanService.this), "on CallBack. " + deviceAddr);
                // Runs even with no callback registered, so values are still broadcast and stored.
                handleDataNotify(deviceAddr, data_buff);

            }else if (stopFlag == 1){
                UINotifyData uiNotifyDataStop = new UINotifyData();
                uiNotifyDataStop.setM_iID(-1l);
                uiNotifyDataStop.setM_iCMDType(UINotifyData.CMD_TYPE_FACTORY_INFO);
                uiNotifyDataStop.setM_iDataType(2);
                sendValueBroadcast(uiNotifyDataStop);
            }

            if(deviceName != null && deviceName.compareTo(BLE_NAME) == 0 )
            {
                Log.i(Strings.TAG(BleScanService.this), "ble cast name found.111    " + deviceAddr + "   " + deviceName);
                // Needs a registered callback and 0x11 as the first raw byte.
                if(mCastBleCallBack != null && 0x11 == data[0]) {
                    stopFlag = 2;

                    // Only the slice from subBytesToChars(data, 2, 16), run through AES_DecryptPkg
                    // and widened to ints, reaches handleDataNotify, which still drops it if it
                    // holds fewer than DATA_LEN values.
                    char[] encryptedData = Arrays.subBytesToChars(data, 2, 16);
                    char[] outData = new char[encryptedData.length];

                    //先解密后在分析
                    outData = aes.AES_DecryptPkg(outData, encryptedData, encryptedData.length);
                    int[] data_buff1 = Arrays.addIntDatas(outData);
                    Long Id = macToIndex(deviceAddr);
                    mCastBleCallBack.onDevice(Id);
                    String DeviceAdd = "VTRW2 " + deviceAddr.substring(deviceAddr.length() - 2);
                    CacheDeviceAddress(DeviceAdd);
                    mIdList.add(Id.longValue());
                    handleDataNotify(deviceAddr, data_buff1);
                    // The device name is stored in a preferences file named after the decimal id.
                    SharedPreferences sharedPreferences = getSharedPreferences(Id.toString(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("VTRW2NAME", deviceName);
                    editor.commit();
                }



            }
            Log.i(Strings.TAG(BleScanService.this), "ble cast name found." + deviceAddr + "   " +deviceName);

        }
    };

    /**
     * Built without a looper argument, so it runs on the thread that created the service, once per
     * dataTimer tick.
     */
    private Handler mHandlerData = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //执行Message
            if(msg.what  ==  PERSIST_SAVE_PERIOD){
                if(!m_mapData.isEmpty() && m_mapData != null) {
                    // Target time is the latest measure minus 5000 ms. With keys 1000, 4000 and
                    // 9000 and bMeasureTime 9000, the target is 4000 and key 4000 wins. Ties keep
                    // the earlier key seen, and a single record is always chosen. Records are not
                    // removed, so the same one can be sent on later ticks.
                    Long temperTime = bMeasureTime - DATADIFFERENCETIME;
                    List<Long> keys = new ArrayList<Long>();
                    for (Long key : m_mapData.keySet()) {
                        keys.add(key);
                    }


                    Long minDifference = Math.abs(keys.get(0) - temperTime);
                    Long minKey = keys.get(0);
                    for (Long key : keys) {
                        Long difference = Math.abs(key - temperTime);
                        if (difference < minDifference) {
                            minDifference = difference;
                            minKey = key;
                        }

                    }

                    // Fields come back in the order updateUI wrote them: id, temperature, product
                    // name, measure time.
                    String data = m_mapData.get(minKey).toString();
                    String[] strings = data.split(",");
                    String id = strings[0];
                    String temper = strings[1];
                    String productStr = strings[2];
                    String mTime = strings[3];

                    UINotifyData uiNotifyDataTemper = new UINotifyData();


                    if (!temper.isEmpty() && !id.isEmpty()) {
                        uiNotifyDataTemper.setM_dVal(Double.valueOf(temper));
                        Long Id = Long.valueOf(id);
                        uiNotifyDataTemper.setM_iID(Id);
                        uiNotifyDataTemper.setM_strVal(productStr);

                        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferencesT", Context.MODE_PRIVATE);
                        boolean BIsStarted = sharedPreferences.getBoolean("BIsStarted", false);
                        Long MMeshAddr = sharedPreferences.getLong("MeshAddr", -1l);
                        // The watch check is repeated at send time, so clearing BIsStarted or
                        // changing MeshAddr stops callbacks for records already stored; values or
                        // ids of -1 are held back too.
                        if (BIsStarted && Id.longValue() == MMeshAddr.longValue() && uiNotifyDataTemper.getM_dVal() != -1.0 && uiNotifyDataTemper.getM_iID() != -1l
                                && mCastBleCallBack != null) {
                            mCastBleCallBack.onData(uiNotifyDataTemper.toString());
                        }
                    }


                }

            }


        }

    };



    /**
     * Created with the service but started only by initialize, which also reads its looper.
     */
    HandlerThread handlerThread = new HandlerThread("HandlerThread");
    /**
     * Each tick starts from 1 and moves to 2 only when BIsStarted is set and the watched id showed
     * up since the previous tick. For example, if MeshAddr was seen within the last 2200 ms,
     * stopFlag becomes 2; otherwise it stays 1. The list is then cleared for the next window.
     */
    private Handler mHandlerStopInfo = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //执行Message
            if(msg.what  ==  PERSIST_SAVE_PERIOD){
                SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferencesT",Context.MODE_PRIVATE);
                Long MMeshAddr = sharedPreferences.getLong("MeshAddr",-1l);
                boolean BIsStarted = sharedPreferences.getBoolean("BIsStarted",false);
                stopFlag = 1;
                //如果开启过，且设备仍然存在就返回正常
                if(BIsStarted && mIdList.contains(MMeshAddr)){
                    stopFlag = 2;
                }
                mIdList.clear();

            }


        }

    };

    /**
     * Both timers fire at once and then every 2000 and 2200 ms. Their tasks only post messages, so
     * the handler code runs on the handlers' thread, not on the Timer threads.
     */
    public void threadHandler(){
        dataTimer =  new Timer();
        dataTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = PERSIST_SAVE_PERIOD;
                mHandlerData.sendMessage(message);
            }
        },0,DATADELAYTIME);

        stopTimer = new Timer();
        stopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = PERSIST_SAVE_PERIOD;
                mHandlerStopInfo.sendMessage(message);
            }
        },0,STOPDELAYTIME);


    }

    /**
     * Joins the hex groups, drops the first four hex digits and reads the rest as an unsigned
     * number, so "AA:BB:CC:DD:EE:FF" becomes "CCDDEEFF", which is 3437096703. The method is
     * synchronized because both the scan callback and the handler thread call it, and both reach
     * the shared map.
     */
    private synchronized Long macToIndex(String macAddr){
        String[] segment = macAddr.split(":");
        StringBuilder macStr = new StringBuilder();
        for(int i = 0; i < segment.length; i++){
            macStr.append(segment[i]);
        }
        String hexString = macStr.substring(4);
        Long id = new BigInteger(hexString, 16).longValue();
        Long indexId = -1l;
        if(m_mapMacIndex.containsKey(id)){
            indexId = m_mapMacIndex.get(id);
        }
        else{
            m_mapMacIndex.put(id, id);
            indexId = id;
        }

        return indexId;
    }

    private void sendValueBroadcast(final UINotifyData value) {
        // Receivers filter on BLE_BROADCAST_VALUE and read the value's string form from the
        // BLE_VALUE extra.
        final Intent intent = new Intent(BLE_BROADCAST_VALUE);
        intent.putExtra(BLE_VALUE, value.toString());
        sendBroadcast(intent);
        Log.d(Strings.TAG(this), "send onNotify data." + value);
    }

    private void sendValueBroadcast(final String value) {
        final Intent intent = new Intent(BLE_BROADCAST_VALUE);
        intent.putExtra(BLE_VALUE, value);
        sendBroadcast(intent);
        Log.d(Strings.TAG(this), "send onNotify data." + value);
    }

    public void saveProductInfo(UINotifyData uiNotifyDataProduct){
        // One preferences file per id, such as "ProductInfo3437096703"; commit writes
        // synchronously on the caller's thread.
        String productIfo = "ProductInfo" + uiNotifyDataProduct.getM_iID();
        SharedPreferences productinfo = getSharedPreferences(productIfo, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = productinfo.edit();
        editor1.putString("ProductName", uiNotifyDataProduct.getM_strVal());
        editor1.putInt("CmdType", uiNotifyDataProduct.getM_iCMDType());
        editor1.commit();
    }


    /**
     * The value key here is "MeasureValue1", while the temperature file uses "MeasureValue";
     * readers must use the matching key.
     */
    public void saveHumidityValue(UINotifyData uiNotifyDataTemper){
        String humidityIfo = "HumidityValue" + uiNotifyDataTemper.getM_iID();
        SharedPreferences humidityinfo = getSharedPreferences(humidityIfo, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = humidityinfo.edit();
        editor1.putString("MeasureValue1", String.valueOf(uiNotifyDataTemper.getM_dVal()));
        editor1.putInt("CmdType",uiNotifyDataTemper.getM_iCMDType());
        editor1.putInt("DataType",uiNotifyDataTemper.getM_iDataType());
        editor1.commit();
    }


    public void saveTemperatureValue(UINotifyData uiNotifyDataTemper){
        String temperatureIfo = "TemperatureValue" + uiNotifyDataTemper.getM_iID();
        SharedPreferences temperatureinfo = getSharedPreferences(temperatureIfo, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = temperatureinfo.edit();
        editor1.putString("MeasureValue", String.valueOf(uiNotifyDataTemper.getM_dVal()));
        editor1.putInt("CmdType",uiNotifyDataTemper.getM_iCMDType());
        editor1.putInt("DataType",uiNotifyDataTemper.getM_iDataType());
        editor1.commit();
    }



    /**
     * Goes through the comma-separated text form and parses each field. Input shorter than
     * DATA_LEN gives an empty array, which every later length check rejects.
     */
    public int[] byteArrToIntArr(byte[] dataBuff){
        int[] intBuff = new int[0];
        if (dataBuff.length >= DATA_LEN){
            String intBuffStr = Arrays.bytesToCommaString(dataBuff);
            String[] arrBuffStr = intBuffStr.split(",");
            intBuff = new int[arrBuffStr.length];
            for(int i = 0; i < arrBuffStr.length; i++){
                intBuff[i] = Integer.parseInt(arrBuffStr[i]);
            }
        }

        return intBuff;
    }

    public void CacheDeviceAddress(String address){
        // Keeps one copy of each label; the list is never pruned.
        if(!deviceAddressList.contains(address)){
            deviceAddressList.add(address);
        }
    }
}
