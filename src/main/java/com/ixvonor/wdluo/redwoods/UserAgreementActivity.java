/*
 * Shows one of four bundled HTML pages in a WebView. The "clickableSpan" extra picks the user
 * agreement ("userA") or the privacy policy ("privacyP"), and the language setting picks the
 * Chinese or English file.
 */
package com.ixvonor.wdluo.redwoods;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;

public class UserAgreementActivity extends Activity{
    WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        webView = (WebView) findViewById(R.id.aua_wView);
        Intent intent = getIntent();
        String clickableSpan = intent.getStringExtra("clickableSpan");


        // The locale only supplies the default, and a stored LanguageDisplayType wins. Other
        // locales keep the raw language code, which matches neither branch below, so without a
        // stored preference nothing loads.
        String language = Locale.getDefault().getLanguage();
        if ("zh".equals(language)) {
            language = getString(R.string.default_setting_LanguageDisplayType);
        } else if ("en".equals(language)) {
            language = "EnglishDisplay";
        }
        SharedPreferences sharePreference = getSharedPreferences("Language", MODE_PRIVATE);

        String languageDisplayType = sharePreference.getString("LanguageDisplayType",language);
        if ("ChineseDisplay".equals(languageDisplayType)){
            // A missing or unknown extra loads no page.
            if ("userA".equals(clickableSpan)){
                webView.loadUrl("file:///android_asset/user_agreement.html");
            }else if ("privacyP".equals(clickableSpan)){
                webView.loadUrl("file:///android_asset/privacy_policy.html");
            }
        }else if ("EnglishDisplay".equals(languageDisplayType)){
            if ("userA".equals(clickableSpan)){
                webView.loadUrl("file:///android_asset/user_agreement_us.html");
            }else if ("privacyP".equals(clickableSpan)){
                webView.loadUrl("file:///android_asset/privacy_policy_us.html");
            }
        }
    }
}
