/*
 * Registers one device with the cloud service on its own thread. It builds the device name from
 * the mesh address and the device id from CDeviceUtil.DEV_ID_PREFIX plus that name. It then posts
 * them as JSON in a form field to the base device endpoint and logs how the server answers. It
 * shares CDeviceUtil's cookie store, but unlike SendDataThread it sets no timeouts, so it uses the
 * client defaults.
 */
package com.ixvonor.datasaving;

import android.util.Log;

import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class addNewDeviceThread extends Thread {
    /**
     * Given once through the constructor and read only in run.
     */
    private Long meshAddr;
    public addNewDeviceThread(Long meshAddr)
    {
        this.meshAddr = meshAddr;
    }
    @Override
    public void run() {
        JSONObject JsonInfo = new JSONObject();
        //try mesh addr as device name
        String  DeviceName = meshAddr.toString();
        String  DeviceID =  CDeviceUtil.DEV_ID_PREFIX + DeviceName;
        try {
            JsonInfo.put("cDeviceID", DeviceID);
            JsonInfo.put("cDeviceName", DeviceName);
            // Sent as the number 0, while SendDataThread sends its values as strings.
            JsonInfo.put("bIsPublic", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // form parameters
        List<BasicNameValuePair> formParams = new LinkedList<BasicNameValuePair>();
        formParams.add(new BasicNameValuePair("data", JsonInfo.toString()));

        // Posts to the device endpoint itself, with no id in the path; the id travels inside the
        // JSON instead.
        HttpPost request = new HttpPost(CDeviceUtil.URL_USER_DEVIVE);
        try {
            request.setEntity(new UrlEncodedFormEntity(formParams, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DefaultHttpClient client = new DefaultHttpClient();
        client.setCookieStore(CDeviceUtil.cookies);
        try {
            HttpResponse response = client.execute(request);
            //检验状态码，如果成功接收数据
            int code = response.getStatusLine().getStatusCode();
            if (code == 200) {
                Log.d(Strings.TAG(this), "返回状态正常");
                String msgJson = EntityUtils.toString(response.getEntity());
                try {
                    JSONTokener jsonParser = new JSONTokener(msgJson);
                    // 此时还是JSONTokener，使用nextValue() 获得一个JSONObject
                    JSONObject msgObj = (JSONObject) jsonParser.nextValue();
                    Log.d(Strings.TAG(this), "add devices " + msgObj.toString());
                    // Besides 0, the value 14 is also logged as a success; every other value is
                    // logged as a failure.
                    int erro = msgObj.getInt("error");
                    if (erro == 0) {
                        Log.d(Strings.TAG(this), "add device success.");
                    } else if(erro == 14) {
                        Log.d(Strings.TAG(this), "add devicess success cond1.");
                    } else {
                        Log.d(Strings.TAG(this), "add devicess failed.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                Log.d(Strings.TAG(this), "add device response not ok.");
            }
        } catch (ClientProtocolException e) {
            // Failures are printed and the thread ends; the caller already got true from
            // addNewDeviceToNet.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
