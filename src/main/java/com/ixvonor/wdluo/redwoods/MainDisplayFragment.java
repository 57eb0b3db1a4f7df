/*
 * Shows the selected device's dial and curve surface views, its product and user names, and a
 * start/stop button. onCreate selects the first device when the Bluetooth service holds devices
 * but none is selected. onActivityCreated stores the views in static fields and wires the button.
 * onResume resolves mRedwoodsDevice from the application's deviceIndex and refreshes the names and
 * button image. A click calls CDeviceUtil.addNewDeviceToNet, flips the started flag, saves it with
 * the mesh address to preferences, then redraws the button through updateUI.
 */
package com.ixvonor.wdluo.redwoods;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvonor.datagraphics.CurveSurfaceView;
import com.ixvonor.datagraphics.DialPlateSurfaceView;
import com.ixvonor.datasaving.CDeviceUtil;
import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

public class MainDisplayFragment extends Fragment {
    /**
     * Static: each onActivityCreated overwrites these with the latest instance's views, and they
     * are null until the first one runs, which setDrawState checks.
     */
    public static CurveSurfaceView mCurveSurfaceView;
    public static DialPlateSurfaceView mDialPlateSurfaceView;
    public static TextView mProductNameTextView, mUserNameTextView;
    ImageView mImageViewStart;
    /**
     * Set at the end of onCreate; setUserVisibleHint checks it because it reads mApplication,
     * which is null until onCreate has run.
     */
    private boolean isPrepared;

    CustomApplication mApplication;
    /**
     * Set in onResume from deviceIndex; stays null when no device is selected or the service is
     * missing, and the click handler returns early then.
     */
    RedwoodsDevice mRedwoodsDevice = null;


    public static MainDisplayFragment newInstance() {
        MainDisplayFragment fragment = new MainDisplayFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("MainDisplayFragment--------->onCreate");
        mApplication = (CustomApplication) getActivity().getApplication();
        // With at least one device and no selection (-1), index 0 is chosen, so onActivityCreated
        // shows the enabled start image.
        if (mApplication.mBluetoothLeService != null && mApplication.mBluetoothLeService.GetAntilostDeviceCount() > 0) {
            if (mApplication.deviceIndex == -1) {
                mApplication.deviceIndex = 0;
            }
        }
        isPrepared = true;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.out.println("MainDisplayFragment--------->onCreateView");
        return inflater.inflate(R.layout.activity_main, container, false);
    }

    @Override
    public void onDestroyView() {
        System.out.println("MainDisplayFragment--------->onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Drawing on top with a translucent pixel format lets the layout behind show through the
        // surfaces' transparent areas.
        mDialPlateSurfaceView = (DialPlateSurfaceView) getView().findViewById(R.id.dialPlateSurfaceView);
        mDialPlateSurfaceView.setApplication(mApplication);
        mDialPlateSurfaceView.setZOrderOnTop(true);    //这里设置为true
        mDialPlateSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);   //这里来设置translucent的值
        mDialPlateSurfaceView.setValue("一 一");
        mDialPlateSurfaceView.setHumidity("一 一");
        mCurveSurfaceView = (CurveSurfaceView) getView().findViewById(R.id.curveSurfaceView);
        mCurveSurfaceView.setZOrderOnTop(true);    //这里设置为true
        mCurveSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);   //这里来设置translucent的值

        mImageViewStart = (ImageView) getView().findViewById(R.id.imageView_start);
        // deviceIndex is -1 when nothing is selected; the button then shows the disabled image and
        // does nothing when clicked.
        if(mApplication.deviceIndex >= 0)
        {
            mImageViewStart.setImageResource(R.drawable.start);
        }
        else {
            mImageViewStart.setImageResource(R.drawable.start_disable);
        }
        mImageViewStart.setAdjustViewBounds(true);
        // The pixel limit only applies because adjustViewBounds was turned on just before.
        mImageViewStart.setMaxHeight(100);

        mProductNameTextView = (TextView) getView().findViewById(R.id.deviceNameTextView);
        mUserNameTextView = (TextView) getView().findViewById(R.id.userNameTextView);

        mImageViewStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // no device selected: the button is shown disabled
                if (mRedwoodsDevice == null) {
                    return;
                }

                // A failed or throwing registration is only logged; the started flag still toggles
                // below.
                try {
                    boolean isSuccess = CDeviceUtil.addNewDeviceToNet(mRedwoodsDevice.meshAddr);
                    if (isSuccess) {
                        mRedwoodsDevice.m_bRegistered = true;
                    }
                } catch (Exception exception) {
                    Log.w(Strings.TAG(MainDisplayFragment.this), "add new device failed exception.");
                    exception.printStackTrace();
                }

                // Toggles whether or not registration succeeded; commit writes synchronously, so
                // the saved flag matches the device before updateUI runs.
                mRedwoodsDevice.m_bIsStarted = !mRedwoodsDevice.m_bIsStarted;
                // BleScanService records and reports readings of this device while it is started.
                getActivity().getSharedPreferences("sharedPreferencesT", Context.MODE_PRIVATE).edit()
                        .putBoolean("BIsStarted", mRedwoodsDevice.m_bIsStarted)
                        .putLong("MeshAddr", mRedwoodsDevice.meshAddr).commit();

                updateUI();

            }
        });

    }


    /**
     * Passes the flag to both surfaces; does nothing until onActivityCreated has set the static
     * views.
     */
    public void setDrawState(boolean bState)
    {
        if(mDialPlateSurfaceView == null || mCurveSurfaceView == null) return;

        mDialPlateSurfaceView.setDrawState(bState);
        mCurveSurfaceView.setDrawState(bState);
    }

    /**
     * Needs mRedwoodsDevice set; the click handler calls it only after its null check.
     */
    public void updateUI()
    {
        if (mRedwoodsDevice.m_bIsStarted)
        {
            mImageViewStart.setImageResource(R.drawable.stop);
        }
        else {
            mImageViewStart.setImageResource(R.drawable.start);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        System.out.println("MainDisplayFragment-------------->onHiddenChanged");
        // Only the dial's drawing follows visibility; the curve view keeps its state.
        if (hidden) {
            if (mDialPlateSurfaceView != null) {
                mDialPlateSurfaceView.setDrawState(false);
            }
        } else {
            if (mDialPlateSurfaceView != null) {
                mDialPlateSurfaceView.setDrawState(true);
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("MainDisplayActivity--------->onResume");

        // The device is looked up again on each resume, so a selection changed elsewhere through
        // deviceIndex shows here.
        if (mApplication.mBluetoothLeService != null && mApplication.deviceIndex >= 0) {
            mRedwoodsDevice = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex);
            if (mRedwoodsDevice == null) return;

            // Empty or null names leave the text views as they were.
            if (mRedwoodsDevice.mRedwoodsSetting.ProductName != null && mRedwoodsDevice.mRedwoodsSetting.ProductName.length() > 0) {
                mProductNameTextView.setText(mRedwoodsDevice.mRedwoodsSetting.ProductName);
            }
            if (mRedwoodsDevice.mRedwoodsSetting.UserName != null && mRedwoodsDevice.mRedwoodsSetting.UserName.length() > 0) {
                mUserNameTextView.setText(mRedwoodsDevice.mRedwoodsSetting.UserName);
            }

            // Same image choice as updateUI, made here without a click.
            if (mRedwoodsDevice.m_bIsStarted) {
                mImageViewStart.setImageResource(R.drawable.stop);
            } else {
                mImageViewStart.setImageResource(R.drawable.start);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action; other items go to the superclass.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only with a selected device: its meshAddr, as a decimal string, names the preferences
        // file; for example, address 5 reads the file "5".
        if (isPrepared && mApplication.mBluetoothLeService != null
                && mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex) != null) {
            String strPath = "" + mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).meshAddr;
            SharedPreferences redwoodsDeviceSetting = mApplication.getApplicationContext().getSharedPreferences(strPath, Context.MODE_PRIVATE);
            String strProductName = redwoodsDeviceSetting.getString("ProductName", "");
            // A stored name is shown only if it is non-empty and differs from both default names;
            // a stored name equal to default_setting_ProductName leaves the current text.
            if ((!strProductName.isEmpty()) && (!strProductName.equals(getString(R.string.default_setting_ProductName))) && (!strProductName.equals(getString(R.string.default_setting_ProductNameTwo)))) {
                mProductNameTextView.setText(strProductName);
            }
        }
    }
}
