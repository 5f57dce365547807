/*
 * Concrete class in the app's wxapi package for WeChat share callbacks.
 */
package com.velnotix.community.wxapi;

import com.velnotix.wechat.PdzWechatShareCallbackActivity;

public final class WXEntryActivity extends PdzWechatShareCallbackActivity {
}
