/*
 * Shows an account and password form whose two buttons send the same request to the login or the
 * register address in CDeviceUtil. The request runs on a new thread and its number comes back to
 * onAnswer on the UI thread. A register answer only shows a toast. A login answer of 0 marks the
 * user as logged in, saves the account and opens MainTableActivity.
 */
package com.ixvonor.wdluo.redwoods.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvonor.datasaving.CDeviceUtil;
import com.ixvonor.wdluo.redwoods.GpsNetworkCheck;
import com.ixvonor.wdluo.redwoods.MainTableActivity;
import com.ixvonor.wdluo.redwoods.R;
import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign in and register against the device cloud. The form is posted as addNewDeviceThread does:
 * a "data" field holding {"cAccount", "cPassword"}; the answer's "error" is 0 on success.
 */
public class UserLoginActivity extends Activity {

    private EditText mAccountEditText;
    private EditText mPasswordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        mAccountEditText = (EditText) findViewById(R.id.login_account);
        mPasswordEditText = (EditText) findViewById(R.id.login_password);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit(CDeviceUtil.URL_USER_LOGIN);
            }
        });
        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit(CDeviceUtil.URL_USER_REGISTER);
            }
        });
    }

    private void submit(final String url) {
        // The account is trimmed but the password is sent exactly as typed, spaces included;
        // either one being empty stops the request before any network check.
        final String account = mAccountEditText.getText().toString().trim();
        final String password = mPasswordEditText.getText().toString();
        if (account.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.login_empty_field, Toast.LENGTH_SHORT).show();
            return;
        }
        GpsNetworkCheck gpsNetworkCheck = new GpsNetworkCheck(this);
        // Without a network, GpsNetworkCheck.setNetworkMethod is called instead of sending, and
        // the button has to be pressed again afterwards.
        if (!gpsNetworkCheck.checkNetwork()) {
            gpsNetworkCheck.setNetworkMethod();
            return;
        }
        // The HTTP call blocks, so it runs off the UI thread; each press starts its own thread,
        // and the toast or navigation happens in onAnswer through runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                final int error = post(url, account, password);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onAnswer(url, account, error);
                    }
                });
            }
        }.start();
    }

    // the cloud's error code, -1 when there is no readable answer
    private int post(String url, String account, String password) {
        JSONObject JsonInfo = new JSONObject();
        try {
            JsonInfo.put("cAccount", account);
            JsonInfo.put("cPassword", password);
            List<BasicNameValuePair> formParams = new LinkedList<BasicNameValuePair>();
            formParams.add(new BasicNameValuePair("data", JsonInfo.toString()));

            HttpPost request = new HttpPost(url);
            request.setEntity(new UrlEncodedFormEntity(formParams, "utf-8"));
            DefaultHttpClient client = new DefaultHttpClient();
            // Connect and read timeouts of 5000 ms each make a hanging request fail with an
            // IOException, which returns -1.
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
            // The shared CDeviceUtil.cookies store receives any cookies this answer sets, so later
            // requests made with that store send them.
            client.setCookieStore(CDeviceUtil.cookies);
            HttpResponse response = client.execute(request);
            // Any status other than 200 counts as no readable answer; a 200 whose body has no
            // integer "error" throws JSONException and also yields -1.
            if (response.getStatusLine().getStatusCode() != 200) {
                return -1;
            }
            return new JSONObject(EntityUtils.toString(response.getEntity())).getInt("error");
        } catch (IOException | JSONException e) {
            Log.w(Strings.TAG(this), "cloud request failed: " + e);
            return -1;
        }
    }

    private void onAnswer(String url, String account, int error) {
        if (CDeviceUtil.URL_USER_REGISTER.equals(url)) {
            Toast.makeText(this, error == 0 ? R.string.register_success : R.string.register_failed,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (error != 0) {
            Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only a login answer of 0 gets here. The account, not the password, is stored under
        // "account" in the private LoginUserInfo preferences, and finish keeps the login screen
        // off the back stack.
        CDeviceUtil.isLogin = true;
        getSharedPreferences("LoginUserInfo", MODE_PRIVATE).edit().putString("account", account).commit();
        startActivity(new Intent(this, MainTableActivity.class));
        finish();
    }
}
