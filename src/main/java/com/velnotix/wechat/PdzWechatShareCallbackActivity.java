package com.velnotix.wechat;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

/**
 * Like the payment callback, but passes a share result on to WechatShareBridge.
 */
public class PdzWechatShareCallbackActivity extends PdzWechatCallbackActivity {
  @Override
  public void onResp(BaseResp response) {
    if (response instanceof SendMessageToWX.Resp) WechatShareBridge.receive(response.transaction, response.errCode);
  }
}
