/*
 * Concrete class in the app's wxapi package for WeChat payment callbacks.
 */
package com.velnotix.community.wxapi;

import com.velnotix.wechat.PdzWechatCallbackActivity;

public final class WXPayEntryActivity extends PdzWechatCallbackActivity {
}
