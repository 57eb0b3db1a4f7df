/*
 * Runs as the single background consumer of the upload queue. It takes each measurement, turns it
 * into a JSON object and posts it as a form field to the device endpoint, with the device id in
 * the path. It uses the shared cookie store and a three-second timeout for both connecting and
 * reading. Each item is sent once: HTTP errors, network failures and server-side errors are only
 * logged, and the loop goes on to the next item. The thread stops only when it is interrupted
 * while waiting on the queue.
 */
package com.ixvonor.datasaving;

import android.util.Log;

import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class SendDataThread extends Thread {
    private BlockingQueue<RedwoodsDataBase.RedwoodsData> m_queue;

    public SendDataThread(BlockingQueue<RedwoodsDataBase.RedwoodsData> queue) {
        m_queue = queue;
    }

    @Override
    public void run() {

        // Loops with no exit condition; the only way out is the InterruptedException branch below.
        while (true) {
            // get data from queue
            try {
                // Blocks until a reading is queued through CDeviceUtil.sendDataToNet.
                RedwoodsDataBase.RedwoodsData data = m_queue.take();
                // Plain string concatenation: productID "12" gives the device id "545612".
                String DeviceID =  CDeviceUtil.DEV_ID_PREFIX + data.productID;
                Log.d(Strings.TAG(this), "DeviceId = " + DeviceID);
                JSONObject JsonInfo = new JSONObject();
                try {
                    // Numbers are sent as strings. Locale.US keeps '.' as the decimal separator,
                    // and %f gives six decimals, so 23.5 becomes "23.500000".
                    JsonInfo.put("value", String.format(Locale.US, "%f", data.value));
                    JsonInfo.put("longitude", String.format(Locale.US, "%f", data.longitude));
                    JsonInfo.put("latitude", String.format(Locale.US, "%f", data.latitude));
                    JsonInfo.put("altitude", String.format(Locale.US, "%f", data.altitude));
                    JsonInfo.put("measureTime", String.format(Locale.US, "%d", data.measureTime));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // form parameters
                List<BasicNameValuePair> formParams = new LinkedList<BasicNameValuePair>();
                // The whole JSON text goes as one URL-encoded form field named "data".
                formParams.add(new BasicNameValuePair("data", JsonInfo.toString()));

                HttpPost request = new HttpPost(CDeviceUtil.URL_USER_DEVIVE + "/" + DeviceID);
                try {

                    request.setEntity(new UrlEncodedFormEntity(formParams, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // A new client is built for every item, so the timeouts and the cookie store are
                // set again each time.
                DefaultHttpClient client = new DefaultHttpClient();
                // set timeout
                client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
                client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 3000);

                client.setCookieStore(CDeviceUtil.cookies);
                try {
                    HttpResponse response = client.execute(request);
                    //检验状态码，如果成功接收数据
                    int code = response.getStatusLine().getStatusCode();
                    // A body is read only for status 200; any other status skips the parsing and
                    // the item is not sent again.
                    if (code == 200) {
                        Log.d(Strings.TAG(this), "返回状态正常");
                        String msgJson = EntityUtils.toString(response.getEntity());
                        try {
                            JSONTokener jsonParser = new JSONTokener(msgJson);
                            Log.d(Strings.TAG(this), "send devices response " + msgJson);
                            // 此时还是JSONTokener，使用nextValue() 获得一个JSONObject
                            JSONObject msgObj = (JSONObject) jsonParser.nextValue();
                            Log.d(Strings.TAG(this), "person " + msgObj.toString());
                            // The server's "error" field decides the result: 0 is logged as
                            // success, and any other value as failure.
                            int erro = msgObj.getInt("error");
                            if (erro == 0) {
                                Log.d(Strings.TAG(this), "send to server success.");
                            } else {
                                Log.d(Strings.TAG(this), "send to server failed.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (ClientProtocolException e) {
                    // A network or protocol failure drops this item, and the loop keeps running.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
       }
    }

}
