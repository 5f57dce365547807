package com.velnotix.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.velnotix.community.wxapi.WXEntryActivity;
import com.velnotix.community.wxapi.WXPayEntryActivity;
import com.velnotix.device.WechatApp;
import com.velnotix.host.JsPromise;
import com.velnotix.host.ReactHost;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdzWechatPayShareTest {
  /**
   * Binding an id one character shorter than this makes inspect report the binding as not ready.
   */
  private static final String APP_ID = "wx5f3c1e9a7b2d4c60";
  private static final String MERCHANT = "1900012345";
  /**
   * Any bytes will do as the certificate, because bind writes their own digests into the meta-data
   * and so they always match.
   */
  private static final byte[] CERTIFICATE =
      "velnotix community release signing certificate".getBytes(StandardCharsets.UTF_8);
  private ReactHost host;
  private NativeModule module;

  @Before
  public void start() throws Exception {
    // Each test is a new app process, with no share left pending from the last one.
    Field pending = WechatShareBridge.class.getDeclaredField("pending");
    pending.setAccessible(true);
    ((AtomicReference<?>) pending.get(null)).set(null);
    bind(APP_ID);
    host = new ReactHost();
    module = host.modules(new PdzWechatPackage()).get("PdzWechatAppPay");
  }

  private static String digest(String algorithm) throws Exception {
    // Lowercase hex of the digest, the form in which the meta-data gives it.
    return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(CERTIFICATE));
  }

  /** What an installer gives the app: its pdz.wechat.* meta-data and its signing certificate. */
  private void bind(String appId) throws Exception {
    var manager = RuntimeEnvironment.getApplication().getPackageManager();
    // Changes the mutable PackageInfo in place, so the module sees this binding the next time it
    // reads it, even in the middle of a test.
    PackageInfo app = shadowOf(manager).getInternalMutablePackageInfo("com.velnotix.community");
    Bundle meta = new Bundle();
    meta.putString("pdz.wechat.enabled", "true");
    meta.putString("pdz.wechat.appId", appId);
    meta.putString("pdz.wechat.merchantId", MERCHANT);
    meta.putString("pdz.wechat.packageName", "com.velnotix.community");
    meta.putString("pdz.wechat.certificateSha256", digest("SHA-256"));
    meta.putString("pdz.wechat.wechatSignatureMd5", digest("MD5"));
    meta.putString("pdz.wechat.shareEnabled", "true");
    meta.putString("pdz.wechat.shareCallbackVerified", "true");
    app.applicationInfo.metaData = meta;
    SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
    shadowOf(signing).setSignatures(new Signature[] {new Signature(CERTIFICATE)});
    app.signingInfo = signing;
  }

  private ReadableMap map(String method, Object... arguments) throws Exception {
    JsPromise promise = host.call(module, method, arguments).await();
    // A rejected promise fails the test with its message, so callers only ever get a resolved map.
    assertNull(promise.message, promise.code);
    return (ReadableMap) promise.value;
  }

  private static JavaOnlyMap payment(String appId, long seconds) {
    // timeStamp is Unix seconds as text; a stamp 600 seconds in the past makes open fail.
    return JavaOnlyMap.of("appId", appId, "partnerId", MERCHANT, "prepayId", "wx20261216prepay0001",
        "packageValue", "Sign=WXPay", "nonceStr", "n0nce5tr", "timeStamp", Long.toString(seconds),
        "sign", "c2lnbmF0dXJlLW9mLXRoZS1wcmVwYXktb3JkZXItZnJvbS10aGUtc2VydmVy");
  }

  private static long now() {
    return System.currentTimeMillis() / 1000;
  }

  @Test
  public void inspectReportsBindingAndWechat() throws Exception {
    ReadableMap missing = map("inspect");
    // The binding is ready without WeChat installed; whether WeChat is installed is reported
    // separately.
    assertTrue(missing.getBoolean("ready"));
    assertFalse(missing.getBoolean("installed"));
    assertEquals(APP_ID, missing.getMap("binding").getString("appId"));

    WechatApp.install();
    ReadableMap present = map("inspect");
    assertTrue(present.getBoolean("installed"));
    assertTrue(present.getBoolean("paymentSupported"));

    bind("wx5f3c1e9a7b2d4c6");
    assertFalse(map("inspect").getBoolean("ready"));
  }

  @Test
  public void openSendsThePaymentAndWechatsAnswerReachesJs() throws Exception {
    WechatApp wechat = WechatApp.install();
    // Not awaited yet, so the second open arrives while this one is still in flight and gets
    // WECHAT_BUSY. open resolves "returned" once the request has gone out, and the payment's
    // outcome comes later as an event.
    JsPromise opening = host.call(module, "open", payment(APP_ID, now()));
    assertEquals("WECHAT_BUSY", host.call(module, "open", payment(APP_ID, now())).await().code);
    assertEquals("returned", opening.await().value);

    Intent request = wechat.nextRequest();
    PayReq sent = new PayReq();
    sent.fromBundle(request.getExtras());
    assertEquals(ConstantsAPI.COMMAND_PAY_BY_WX, sent.getType());
    assertEquals("wx20261216prepay0001", sent.prepayId);

    Activity entry = wechat.answerPay(request);
    assertTrue(entry instanceof WXPayEntryActivity);
    assertTrue(entry.isFinishing());
    assertEquals("pdzWechatReturn", host.events.get(0)[0]);
    assertEquals(-2, host.events.get(0)[1]);

    // After WeChat's answer has arrived, open is accepted again.
    assertEquals("returned", host.call(module, "open", payment(APP_ID, now())).await().value);
    // A payCode of 0 turns the next answer into a success, which arrives as the second event.
    wechat.payCode = 0;
    wechat.answerPay(wechat.nextRequest());
    assertEquals(0, host.events.get(1)[1]);
  }

  @Test
  public void openRefusesBadRequestsAndMissingWechat() throws Exception {
    assertEquals("WECHAT_NOT_INSTALLED", host.call(module, "open", payment(APP_ID, now())).await().code);
    WechatApp wechat = WechatApp.install();
    assertEquals("WECHAT_OPEN_FAILED",
        host.call(module, "open", payment("wx0000000000000000", now())).await().code);
    assertEquals("WECHAT_OPEN_FAILED", host.call(module, "open", payment(APP_ID, now() - 600)).await().code);
    // None of the refused calls sends a request to WeChat.
    assertNull(wechat.nextRequest());
  }

  @Test
  public void inspectSharingReportsWhatCanBeShared() throws Exception {
    WechatApp.install();
    ReadableMap sharing = map("inspectSharing");
    // With the bind meta-data and WeChat installed, every listed flag is true.
    for (String key : new String[] {"ready", "callbackVerified", "installed", "sessionSupported", "timelineSupported"})
      assertTrue(key, sharing.getBoolean(key));
  }

  private static JavaOnlyMap share(String transaction, String url) {
    return JavaOnlyMap.of("transaction", transaction, "scene", "timeline", "title", "周末读书会",
        "description", "一起读完这本书", "url", url);
  }

  @Test
  public void shareWebpageSendsThePageAndWechatsAnswerReachesJs() throws Exception {
    WechatApp wechat = WechatApp.install();
    String transaction = UUID.randomUUID().toString();
    String url = "https://links.example/posts/" + UUID.randomUUID();
    // shareWebpage resolves as soon as the share is accepted and echoes its transaction. WeChat's
    // answer comes later as a pdzWechatShareReturn event carrying the transaction, the scene and
    // the code.
    ReadableMap accepted = map("shareWebpage", share(transaction, url));
    assertTrue(accepted.getBoolean("accepted"));
    assertEquals(transaction, accepted.getString("transaction"));

    Intent request = wechat.nextRequest();
    SendMessageToWX.Req sent = new SendMessageToWX.Req(request.getExtras());
    assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.scene);
    assertEquals("周末读书会", sent.message.title);

    // Share answers go to WXEntryActivity, not to the payment entry activity.
    Activity entry = wechat.answerShare(request, 0);
    assertTrue(entry instanceof WXEntryActivity);
    assertTrue(entry.isFinishing());
    assertEquals("pdzWechatShareReturn", host.events.get(0)[0]);
    ReadableMap payload = (ReadableMap) host.events.get(0)[1];
    assertEquals(transaction, payload.getString("transaction"));
    assertEquals("timeline", payload.getString("scene"));
    assertEquals(0, payload.getInt("code"));
  }

  @Test
  public void shareWebpageRefusesOtherPagesAndASecondShare() throws Exception {
    WechatApp.install();
    String page = "https://links.example/posts/" + UUID.randomUUID();
    String failed = "WECHAT_SHARE_OPEN_FAILED";
    // A query string, another host and an extra "thumb" key are each refused.
    assertEquals(failed, host.call(module, "shareWebpage", share(UUID.randomUUID().toString(), page + "?from=app")).await().code);
    assertEquals(failed, host.call(module, "shareWebpage", share(UUID.randomUUID().toString(), page.replace("links.example", "links.example.net"))).await().code);
    JavaOnlyMap extra = share(UUID.randomUUID().toString(), page);
    extra.putString("thumb", "x");
    assertEquals(failed, host.call(module, "shareWebpage", extra).await().code);

    String first = UUID.randomUUID().toString();
    map("shareWebpage", share(first, page));
    // While a share is pending, another is refused until clearShare is called with the first
    // share's transaction.
    assertEquals("WECHAT_SHARE_BUSY", host.call(module, "shareWebpage", share(UUID.randomUUID().toString(), page)).await().code);
    map("clearShare", first);
    assertNotNull(map("shareWebpage", share(UUID.randomUUID().toString(), page)));
  }
}
