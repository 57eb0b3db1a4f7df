/*
 * Main screen that keeps two fragments in one container: MainDisplayFragment with the dial and the
 * curve, and a RedwoodsSettingsActivity fragment that is added hidden and exists only while a
 * device is selected. Readings arrive as BleScanService broadcasts through mValueReceiver. It
 * picks a device when none is chosen, drops readings from other mesh addresses and writes into
 * MainDisplayFragment's static views. The selected device is CustomApplication.deviceIndex looked
 * up in BluetoothMeshService's list, and every action that needs it goes through selectedDevice.
 * The receiver and the EventBus subscription are registered in onCreate and dropped in onDestroy.
 */
package com.ixvonor.wdluo.redwoods;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.ixvonor.datacheck.MeasDataCheck;
import com.ixvonor.wdluo.redwoods.OTAMesh.OTAMeshActivity;
import com.ixvonor.wdluo.redwoods.ble.DataType.UINotifyData;
import com.ixvonor.wdluo.redwoods.ota.OtaActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The main screen: the live display and the settings page of the selected device, the device
 * choice, and the way to history, calibration, help and the firmware screens.
 */
public class MainTableActivity extends AppCompatActivity {
    CustomApplication mApplication;
    MainDisplayFragment mMainDisplayFragment;
    /**
     * Null while no device is selected. showDisplay returns early in that case, and the menu
     * reaches showSettings only after selectedDevice is non-null.
     */
    RedwoodsSettingsActivity mSettingsFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (CustomApplication) getApplication();
        setContentView(R.layout.activity_main_table);
        // Runs before the receiver is registered, so by the first broadcast the display fragment
        // has at least been committed.
        showNewDisplay();
        EventBus.getDefault().register(this);

        IntentFilter filter = new IntentFilter(BleScanService.BLE_BROADCAST_VALUE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a runtime receiver must state whether it is exported.
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
            registerReceiver(mValueReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mValueReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Both registrations must be undone here, or the receiver and EventBus would keep
        // referring to a destroyed activity.
        unregisterReceiver(mValueReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A fresh display and settings page for the device now selected; the settings page, kept
     * hidden, reads the device's saved settings into its mRedwoodsSetting.
     */
    private void showNewDisplay() {
        mMainDisplayFragment = MainDisplayFragment.newInstance();
        // Cleared first so that, when no device is selected, the old settings page is not kept.
        // The replace below removes every fragment in the container, including any previous
        // settings page.
        mSettingsFragment = null;
        // commitNow applies the change at once, so the following add and hide work on the new
        // display and not on a queued state.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_table_container, mMainDisplayFragment).commitNow();
        if (selectedDevice() != null) {
            mSettingsFragment = RedwoodsSettingsActivity.newInstance();
            // Adding and hiding in one transaction lets the settings page be created and read the
            // device's settings without ever appearing.
            getSupportFragmentManager().beginTransaction().add(R.id.main_table_container, mSettingsFragment)
                    .hide(mSettingsFragment).commitNow();
        }
    }

    private void showSettings() {
        // Stops the display's drawing while it is hidden behind the settings page.
        mMainDisplayFragment.setDrawState(false);
        getSupportFragmentManager().beginTransaction().show(mSettingsFragment).hide(mMainDisplayFragment).commitNow();
    }

    @Subscribe
    public void onChangeLanguage(ChangeLanguageEvent event) {
        // Menu titles and the screen title come from resources, so they are read again in the new
        // language.
        invalidateOptionsMenu();
        setTitle(R.string.app_name);
    }

    private void showDisplay() {
        // Nothing to do when the display already shows or no settings page exists.
        if (mSettingsFragment == null || mSettingsFragment.isHidden()) {
            return;
        }
        getSupportFragmentManager().beginTransaction().hide(mSettingsFragment).show(mMainDisplayFragment).commitNow();
        mMainDisplayFragment.setDrawState(true);
        // Tells the fragment that it is visible again after having been hidden.
        mMainDisplayFragment.setUserVisibleHint(true);
    }

    private RedwoodsDevice selectedDevice() {
        // Null while the service is not yet bound.
        if (mApplication.mBluetoothLeService == null) {
            return null;
        }
        return mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex);
    }

    private void chooseDevice() {
        if (mApplication.mCastBleService == null || mApplication.mCastBleService.deviceAddressList.isEmpty()) {
            Toast.makeText(this, R.string.no_device, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog lists deviceAddressList in order, and the chosen row number is stored as the
        // index into BluetoothMeshService's list.
        final String[] labels = mApplication.mCastBleService.deviceAddressList.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_device)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mApplication.deviceIndex = which;
                        // Rebuilds both fragments for the newly chosen device.
                        showNewDisplay();
                    }
                }).show();
    }

    private void openHistory(String filterDataType) {
        Intent intent = new Intent(this, FilterDataActivity.class);
        intent.putExtra("FilterDataType", filterDataType);
        // Passes the current local time as a "yyyyMMddHHmmss" string, the pattern DateTime parses.
        intent.putExtra("DateAndTime", DateTime.getDateTimeString(System.currentTimeMillis(), "yyyyMMddHHmmss"));
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_table, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first five items work without a device. Every item checked after the selectedDevice
        // test needs one.
        int id = item.getItemId();
        if (id == R.id.menu_choose_device) {
            chooseDevice();
        } else if (id == R.id.menu_main_display) {
            showDisplay();
        } else if (id == R.id.menu_calibration) {
            startActivity(new Intent(this, DataCheckActivity.class));
        } else if (id == R.id.menu_firmware) {
            startActivity(new Intent(this, OtaActivity.class));
        } else if (id == R.id.menu_mesh_firmware) {
            startActivity(new Intent(this, OTAMeshActivity.class));
        } else if (selectedDevice() == null) {
            // settings, history and help read the selected device
            Toast.makeText(this, R.string.no_device, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.menu_main_settings) {
            showSettings();
        } else if (id == R.id.menu_help) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if (id == R.id.menu_history_year) {
            openHistory("YEAR");
        } else if (id == R.id.menu_history_month) {
            openHistory("MONTH");
        } else if (id == R.id.menu_history_week) {
            openHistory("WEEK");
        } else if (id == R.id.menu_history_day) {
            openHistory("DAY");
        } else {
            // Unknown ids go to the framework, which handles items such as the home button.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Shows BleScanService's readings of the selected device; a stop notice (id -1) clears the
     * dial.
     */
    private final BroadcastReceiver mValueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UINotifyData data = new UINotifyData(intent.getStringExtra(BleScanService.BLE_VALUE));
            // The static dial is null until the display fragment has created it, so readings that
            // arrive before that are dropped.
            if (MainDisplayFragment.mDialPlateSurfaceView == null) {
                return;
            }
            // An id of -1 marks a stop notice and not a reading, so both dial fields show dashes.
            if (data.getM_iID() == -1L) {
                MainDisplayFragment.mDialPlateSurfaceView.setValue("一 一");
                MainDisplayFragment.mDialPlateSurfaceView.setHumidity("一 一");
                return;
            }
            // The first reading that arrives with nothing chosen selects device 0. showNewDisplay
            // then adds the settings page for it.
            if (mApplication.deviceIndex == -1 && mApplication.mBluetoothLeService != null
                    && mApplication.mBluetoothLeService.GetAntilostDeviceCount() > 0) {
                // index 0 is taken while none is chosen
                mApplication.deviceIndex = 0;
                showNewDisplay();
            }
            RedwoodsDevice device = selectedDevice();
            // Readings whose id differs from the selected device's meshAddr are ignored, including
            // those from every other device in the mesh.
            if (device == null || !data.getM_iID().equals(device.meshAddr)) {
                return;
            }
            // Factory info carries text, not a number, and only sets the product name.
            if (data.getM_iCMDType() == UINotifyData.CMD_TYPE_FACTORY_INFO) {
                MainDisplayFragment.mProductNameTextView.setText(data.getM_strVal());
            } else if (data.getM_iDataType() == UINotifyData.DATA_HUMIDITY) {
                MainDisplayFragment.mDialPlateSurfaceView.setHumidity(data.getM_dVal());
            } else if (data.getM_iDataType() == UINotifyData.DATA_TEMPERATURE) {
                double value = data.getM_dVal();
                // unit and calibration as SplashScreen.saveData applies them
                if ("℉".equals(device.mRedwoodsSetting.UnitDisplay)) {
                    // Example: 25 °C becomes 25 * 9 / 5 + 32 = 77 °F.
                    value = value * 9 / 5 + 32;
                }
                if (mApplication.mDataCheckKeys.size() != 0 && device.mRedwoodsSetting.EnableVerify) {
                    // The calibration table is applied to the value already converted to the
                    // displayed unit.
                    value = MeasDataCheck.dataCheckDisplay(value, mApplication.mDataCheckKeys, mApplication.mDataCheckHashMap);
                }
                MainDisplayFragment.mDialPlateSurfaceView.setValue(value);
                // The dial and the curve get the same converted and calibrated value.
                MainDisplayFragment.mCurveSurfaceView.mCurveData.setData(value);
            }
        }
    };
}
