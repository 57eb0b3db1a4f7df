/*
 * Opens SplashScreen in English and in Chinese and finds the two clickable spans of its consent
 * dialog that are not URLSpans. For each, it checks the span text, clicks it, and builds
 * UserAgreementActivity from the resulting intent to see which bundled page its web view loads.
 */
package com.ixvonor.wdluo.redwoods;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The consent dialog's links: each opens its page, Chinese or English by language. */
@RunWith(RobolectricTestRunner.class)
public class HelpAgreementTest {

    @Test
    public void consentLinksOpenTheirPagesInBothLanguages() {
        checkLinks("en", Locale.ENGLISH, "User Agreement", "Privacy Statement", "_us");
        checkLinks("zh", Locale.CHINA, "《用户协议》", "《隐私政策》", "");
    }

    private void checkLinks(String qualifiers, Locale locale, String agreement, String privacy, String suffix) {
        // Both the resource qualifiers and the default Java locale are switched, so the dialog
        // text and the chosen page both follow the language.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Locale.setDefault(locale);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = (TextView) shadowOf(dialog).getView();
        Spanned spanned = (Spanned) text.getText();
        List<ClickableSpan> links = new ArrayList<>();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            // URLSpans are ordinary links; only the other clickable spans open the agreement
            // screen.
            if (!(span instanceof URLSpan)) {
                links.add(span);
            }
        }
        // There must be exactly two such links, agreement first, then privacy.
        assertEquals(2, links.size());
        String[] names = {agreement, privacy};
        String[] pages = {"user_agreement", "privacy_policy"};
        for (int i = 0; i < 2; i++) {
            ClickableSpan link = links.get(i);
            assertEquals(names[i], spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString());
            link.onClick(text);
            Intent intent = shadowOf(splash).getNextStartedActivity();
            UserAgreementActivity page = Robolectric.buildActivity(UserAgreementActivity.class, intent).create().get();
            // The page is the asset named by its base plus the language suffix: "_us" for English,
            // nothing for Chinese.
            assertEquals("file:///android_asset/" + pages[i] + suffix + ".html", shadowOf(page.webView).getLastLoadedUrl());
        }
    }
}
