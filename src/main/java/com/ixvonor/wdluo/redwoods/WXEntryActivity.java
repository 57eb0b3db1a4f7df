/*
 * Subclass of Umeng's WXCallbackActivity that adds nothing and uses its behaviour unchanged.
 */
package com.ixvonor.wdluo.redwoods;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
