/*
 * Keeps this Application in a static Context field and sets Manufacture to its default when the
 * process starts.
 */
package com.ixvonor.wdluo.redwoods.meshble;

import android.app.Application;
import android.content.Context;

import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor.Manufacture;

public class MeshApplication extends Application {

    public static Context mContext = null;

    @Override
    public void onCreate() {
    	
        super.onCreate();

        // mContext stays null until onCreate has run.
        mContext = this;

        Manufacture.setManufacture(Manufacture.getDefault());
    }
}
