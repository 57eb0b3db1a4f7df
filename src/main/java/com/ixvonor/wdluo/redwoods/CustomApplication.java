package com.ixvonor.wdluo.redwoods;

import android.content.SharedPreferences;

import com.ixvonor.datacheck.MeasDataCheck;
import com.ixvonor.datasaving.RedwoodsDataBase;
import com.ixvonor.wdluo.redwoods.meshble.MeshApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application object every screen reads: the two bound services, the selected device, the
 * database, the last GPS position and the calibration table.
 */
public class CustomApplication extends MeshApplication {
    /**
     * Both stay null until the services are bound, and screens check for null before use.
     */
    public BluetoothMeshService mBluetoothLeService = null;
    public BleScanService mCastBleService = null;
    /** -1 while no device is selected. */
    public int deviceIndex = -1;
    public RedwoodsDataBase mRedwoodsDataBase = null;

    // 经纬高度，由GPS定位更新
    public double latitude = 0.0;
    public double longitude = 0.0;
    public double altitude = 0.0;

    // 校准表：原始值 -> 期望值，键按升序
    public List<Double> mDataCheckKeys = new ArrayList<Double>();
    public Map<Double, Double> mDataCheckHashMap = new HashMap<Double, Double>();
    public MeasDataCheck mDataCheck = new MeasDataCheck();

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded before any screen starts, so the table is ready for the first reading.
        loadDataCheckList();
    }

    /**
     * Reads the table DataCheckActivity saved in "DataCheckList", so calibration goes on after a
     * restart.
     */
    private void loadDataCheckList() {
        SharedPreferences sharedPreferences = getSharedPreferences("DataCheckList", MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            // Keys and values are stored as strings. A non-numeric one throws
            // NumberFormatException out of onCreate.
            mDataCheckHashMap.put(Double.valueOf(entry.getKey()), Double.valueOf(entry.getValue().toString()));
            mDataCheckKeys.add(Double.valueOf(entry.getKey()));
        }
        // getAll returns entries in no set order, so the keys are sorted here to keep the
        // ascending rule.
        Collections.sort(mDataCheckKeys);
    }
}
