/*
 * Holds the state of one Bluetooth LE device: its GATT handles and characteristics, readings,
 * alert and connection flags, location and a nested settings record. Identity is the mesh address:
 * equals and hashCode use only meshAddr, so two instances with the same address match in
 * collections. The constructor starts meshAddr at -1. IsActive combines the registration and
 * started flags that MainDisplayFragment's start button sets.
 */
package com.ixvonor.wdluo.redwoods;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import java.util.ArrayList;
import java.util.Timer;

public class RedwoodsDevice {
	public BluetoothDevice mBleDevice = null;
	public String DeviceId;
    public BluetoothGattCharacteristic writeCharacteristic = null;//发送数据命令
    public BluetoothGattCharacteristic notifyCharacteristic = null;  //接收蓝牙通知
    public ArrayList<BluetoothGattCharacteristic> arrayNtfCharList = new ArrayList<BluetoothGattCharacteristic>();
    public int notifyCharaIndex;
    public BluetoothGattDescriptor mDescriptor = null;
    public double mRssiValue;  //rssi 值
    public BluetoothGatt mBluetoothGatt = null;
    private Context context;
    private Timer timer = new Timer();         // 新建Timer对象.
    public boolean LocalAlertFlag = false;   //本地断开连接报警
    public boolean ColseLocalAlertFlag = false; //关闭 关闭本地断开连接报警
    public boolean InitiativeDisconnectFlag = true; //主动断开连接 true，手机杀掉APP 或超时 false，
    public boolean ConnectionTimeoutFlag = false; //  true，超时 false，正常
    public boolean UpdateNameDisp = true; // 已更新名字，显示
    public boolean UpdatePhotoDisp = true;// 已更新图片，显示
    public boolean MeasureFlag = false;
    public int MeasureTime;
    public double MeasureValue;
    public double MeasureValue1;

    /**
     * Boxed Long, so it can be null; equals and hashCode both handle null, and the constructor
     * sets -1L.
     */
    public Long meshAddr;


    /**
     * Inner class, so each record belongs to one device instance; string fields default to empty
     * strings rather than null.
     */
    public class RedwoodsSetting
    {
        public String UserName= "";
        public String ProductName= "";
        public String UserPhotoFileName = "";
        public String UnitDisplay = "";
        public String HistoryDisplayType = ""; //  历史记录显示时间数据类型
        public String MapsDisplayType = "";
        public String LanguageDisplayType = "";
        public int MeasurePeriod = 1;
        public boolean EnableVerify = false;
        public boolean EnableWarning = false;
        public boolean AutoLink = true;
        public boolean	Vibration = false;
        public int AlertDelicacy;
        public int AlertRssi;
        public float WarningValue = 0;
    }

    public RedwoodsSetting mRedwoodsSetting = new RedwoodsSetting();
    public boolean NetConnectState = false;
    public boolean m_bRegistered = false; //是否注册到mesh网络
    public boolean m_bIsStarted = false;  //是否打开彩灯

    // 经纬高度
    public double altitude = 0.0;
    public double latitude = 0.0;
    public double longitude = 0.0;
    public	int mConnectionState;
    public	double	MaxMeasureValue;

    /**
     * True only when the device is both registered and started; starting an unregistered device
     * leaves it inactive.
     */
    public boolean IsActive()
    {
        return m_bRegistered && m_bIsStarted ;
    }

    /**
     * Equal by meshAddr; hashCode below matches.
     */
    @Override
    public boolean equals(Object o)
    {
        if(o instanceof RedwoodsDevice)
        {
            RedwoodsDevice device = (RedwoodsDevice)o;
            // Uses equals rather than ==, since == on Long boxes compares identity; two devices
            // with meshAddr 300L are equal even when they hold different boxes.
            return this.meshAddr == null ? device.meshAddr == null : this.meshAddr.equals(device.meshAddr);
        }

        // Any non-device object falls back to Object identity, which is false here.
        return super.equals(o);
    }

    @Override
    public int hashCode()
    {
        // Matches equals: a null address hashes to 0, and equal addresses give equal Long hashes.
        return meshAddr == null ? 0 : meshAddr.hashCode();
    }

    /**
     * Package-private; starts the connection state at 0 and the maximum reading at 100.
     */
    RedwoodsDevice(Context c)
    {
        context = c;
        MaxMeasureValue = 100;
        mConnectionState = 0;

        meshAddr = -1L;
    }
}
