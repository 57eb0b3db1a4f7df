/*
 * Gives the process a single Communication object, created on the first getInstance call, and
 * passes notify listeners to it.
 */
package com.ixvonor.wdluo.redwoods.meshble.communication;

import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.Communication;
import com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.DeviceCollections;

public class CommunicationMgr {
    private Communication mCommunication = null;

    /**
     * The holder class is only loaded on the first getInstance call, and JVM class initialisation
     * creates INSTANCE once even across threads.
     */
    private static class Singleton {
        private static final CommunicationMgr INSTANCE = new CommunicationMgr();
    }

    private CommunicationMgr() {
        // Creates the DeviceCollections singleton before Communication exists.
        DeviceCollections.getInstance();
        init();
    }

    private void init() {
        mCommunication = new Communication();
    }

    public static CommunicationMgr getInstance() {
        return Singleton.INSTANCE;
    }

    public Communication getmCommunication(){
        return mCommunication;
    }

    public void registerNotify(Communication.MeshNotifyListener listener) {
        mCommunication.register(listener);
    }
}
