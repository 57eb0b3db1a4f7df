/*
 * Shows bundled help pages in a WebView, picking the English or Chinese page from the selected
 * device's language setting. After each page load, injected JavaScript shrinks images to fit, and
 * links open inside the same WebView. Leaving the screen always returns to MainTableActivity and
 * closes the help screen.
 */
package com.ixvonor.wdluo.redwoods;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HelpActivity extends Activity {
    WebView helpWebView;
    CustomApplication mApplication;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        mApplication = (CustomApplication) getApplication();
        helpWebView = (WebView) findViewById(R.id.helpWebView);
        // The language comes from the device at deviceIndex; any value other than the two checked
        // below loads no page.
        String languageDisplayType = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.LanguageDisplayType;//获取显示语言
        if(languageDisplayType.equals("EnglishDisplay")) {
            helpWebView.loadUrl("file:///android_asset/help_us.html");
        }else if(languageDisplayType.equals("ChineseDisplay")){
            helpWebView.loadUrl("file:///android_asset/help.html");
        }
        helpWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // JavaScript must be on, or the javascript: URLs sent after each page load would not run.
        helpWebView.getSettings().setJavaScriptEnabled(true);
        helpWebView.setWebViewClient(new MyWebViewClient());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    private class MyWebViewClient extends WebViewClient
    {
        /**
         * Runs imgReset before imgReset2. The order matters because the second script narrows
         * images named historyImg from the general 88% cap down to 28%.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            imgReset();//图片缩放
            imgReset2();//图片缩放

        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every followed link inside this
            // WebView rather than passing it to another app.
            view.loadUrl(url);
            return true;
        }
    }
    // 设置webview被load的url的图片等比例缩放
    private void imgReset() {
        // Caps every image at 88% of its container width, with auto height so the aspect ratio is
        // kept.
        helpWebView.loadUrl("javascript:(function(){"
                + "var objs = document.getElementsByTagName('img'); "
                + "for(var i=0;i<objs.length;i++)  "
                + "{"
                + "var img = objs[i]; "
                + "      img.style.maxWidth = '88%'; img.style.height = 'auto'; "
                + " }" + "})()");
    }
    private void imgReset2() {
        helpWebView.loadUrl("javascript:(function(){"
                + "var objs = document.getElementsByName('historyImg'); "
                + "for(var i=0;i<objs.length;i++)  "
                + "{"
                + "var img = objs[i]; "
                + "      img.style.maxWidth = '28%'; img.style.height = 'auto'; "
                + " }" + "})()");
    }
    /**
     * onPause runs whenever the screen loses the foreground, not only on back, so even switching
     * apps ends the help screen and starts MainTableActivity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Intent i = new Intent(HelpActivity.this,MainTableActivity.class);
        startActivity(i);
        finish();
    }
}
