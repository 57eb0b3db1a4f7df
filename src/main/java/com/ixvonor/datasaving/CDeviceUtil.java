/*
 * Holds the state shared by the cloud upload path: the server endpoints, one cookie store reused
 * by both sender threads, a login flag, and a queue that feeds a single background sender thread.
 * That thread starts when the class is first loaded. sendDataToNet hands a reading to the queue,
 * while addNewDeviceToNet starts a new short-lived thread on each call.
 */
package com.ixvonor.datasaving;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public final class CDeviceUtil {

    public static final String TAG = "VT@CDeviceUtil";
    /**
     * The base address comes from a system property, with a built-in default. All three URLs read
     * it once, at class initialization.
     */
    public static final String URL_USER_REGISTER = System.getProperty("redwoods.cloud.url", "http://www.device-cloud.example") + "/api/index.php/Register/doReg_mobile";
    public static final String URL_USER_LOGIN = System.getProperty("redwoods.cloud.url", "http://www.device-cloud.example") + "/api/index.php/Login/doLogin";
    public static final String URL_USER_DEVIVE = System.getProperty("redwoods.cloud.url", "http://www.device-cloud.example") + "/api/index.php/device";
    public static final String DEV_ID_PREFIX = "5456"; //productID / 0x5456 = 'TV';

    /**
     * Both sender threads set this store on their clients, so cookies it holds go out with every
     * request and cookies set by the server are kept here.
     */
    public static CookieStore cookies = new BasicCookieStore();

    public static boolean isLogin = false;

    private static final BlockingQueue<RedwoodsDataBase.RedwoodsData> m_dataQueue = new LinkedBlockingQueue<>();
    private static SendDataThread mSendDataThread = new SendDataThread(m_dataQueue);

    static {
        // start send to net thread
        mSendDataThread.start();
    }

    /**
     * Returns true as soon as the thread is started, before the request is made; the server's
     * reply is only logged by that thread.
     */
    public static boolean addNewDeviceToNet(Long id) {
        // create new thread
        new addNewDeviceThread(id).start();
        return true;
    }

    /**
     * The queue is a LinkedBlockingQueue created without a capacity, so put does not wait for
     * space. It returns false only if the calling thread is interrupted, and in that case the
     * reading is not queued.
     */
    public static boolean sendDataToNet(RedwoodsDataBase.RedwoodsData data) {
        try {
            // put data to queue
            m_dataQueue.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
