/*
 * Checks whether a network connection and the GPS provider are available through Android system
 * services. It also offers dialogs that send the user to the matching system settings screen. The
 * check methods only report; callers decide when to show setNetworkMethod or setGpsMethod.
 */
package com.ixvonor.wdluo.redwoods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

public class GpsNetworkCheck {
    /**
     * Serves both for system-service lookups and to build dialogs, so it must be a context that
     * can show windows, such as an Activity.
     */
    Context context;
    public GpsNetworkCheck(Context context){
        this.context=context;
    }
    /**
     * 检查网络是否连接上
     */
    public boolean checkNetwork() {
        // 得到网络连接信息
        ConnectivityManager manager = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // 去进行判断网络是否连接
        if (manager.getActiveNetworkInfo() != null) {
            // An active network counts as connected only if it reports itself available; with no
            // active network the result is false.
            return manager.getActiveNetworkInfo().isAvailable();

        }
        return false;

    }
    /**
     * 检查GPS是否打开
     */
    public boolean checkGps()
    {

        // 得到LocationManager对象
        LocationManager locationManager = (LocationManager)this.context
                .getSystemService(Context.LOCATION_SERVICE);
        // 判断GPS模块是否开启
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            // Only the GPS provider counts; network-based location being on does not make this
            // true.
            return true;

        }
        return false;
    }

    /**
     * Shows a two-button dialog: the positive button opens the general settings screen, and the
     * negative one only closes the dialog.
     */
    public void setNetworkMethod() {
        new AlertDialog.Builder(context)
                .setTitle("设置提示")
                .setMessage("网络连接不可用,是否进行设置?")
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转到设置界面
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);

                        context.startActivity(intent);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    public void setGpsMethod() {
        new AlertDialog.Builder(context)
                .setTitle("设置提示")
                .setMessage("GPS不可用,是否进行设置?")
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转到设置界面
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Opens the location source settings, where GPS can be switched on;
                        // AlertDialog buttons close the dialog on their own.
                        context.startActivity(intent);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .show();
    }
}
