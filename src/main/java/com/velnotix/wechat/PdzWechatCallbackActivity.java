/*
 * onCreate and onNewIntent both pass the delivered intent to handle. handle builds a WeChat API
 * object for that one intent, lets the SDK dispatch it to onReq or onResp, then detaches the API
 * and finishes the activity, even when the SDK throws.
 */
package com.velnotix.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Receives WeChat's answer intent, hands it to the SDK with the bound app id, passes a payment
 * result on to PdzWechatModule and finishes.
 */
public class PdzWechatCallbackActivity extends Activity implements IWXAPIEventHandler {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handle(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the newer intent so later getIntent calls return it rather than the launch intent.
    setIntent(intent);
    handle(intent);
  }

  private void handle(Intent intent) {
    IWXAPI api = null;
    try {
      api = WXAPIFactory.createWXAPI(this, WechatBinding.value(this, "appId"), true);
      api.handleIntent(intent, this);
    } catch (Exception ignored) {
    } finally {
      if (api != null) api.detach();
      finish();
    }
  }

  @Override
  public void onReq(BaseReq request) {}

  @Override
  public void onResp(BaseResp response) {
    // Only pay responses go on; other response types are dropped here.
    if (response.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) PdzWechatModule.notifyReturn(response.errCode);
  }
}
