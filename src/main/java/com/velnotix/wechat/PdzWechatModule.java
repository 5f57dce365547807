/*
 * React Native bridge for WeChat. It forwards referral-poster and share calls to helper classes
 * and reports the app's WeChat binding and install state. It launches WeChat App payment once the
 * order fields are checked against the bound app and merchant IDs. The newest module instance sits
 * in a static weak reference, so WeChat callback code can push a return code to JavaScript through
 * notifyReturn. A per-instance flag allows one payment launch at a time, and every WeChat API
 * handle that is created gets detached when its call finishes.
 */
package com.velnotix.wechat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PdzWechatModule extends ReactContextBaseJavaModule {
  /**
   * Points at the most recently constructed module, held weakly so that a torn-down React context
   * can be collected.
   */
  private static WeakReference<PdzWechatModule> instance =
    new WeakReference<>(null);
  /**
   * Stays set while a payment launch is queued or running, and is cleared in the finally block of
   * open.
   */
  private final AtomicBoolean opening = new AtomicBoolean(false);
  private final PersonalReferralPosterShare referralPosterShare;

  public PdzWechatModule(ReactApplicationContext context) {
    super(context);
    instance = new WeakReference<>(this);
    referralPosterShare = new PersonalReferralPosterShare(context);
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name.
    return "PdzWechatAppPay";
  }

  @ReactMethod
  public void prepareReferralPosterShare(
    String base64,
    String code,
    String requestId,
    Promise promise
  ) {
    referralPosterShare.prepare(base64, code, requestId, promise);
  }

  @ReactMethod
  public void openReferralPosterShare(
    String requestId,
    Promise promise
  ) {
    referralPosterShare.open(requestId, promise);
  }

  @ReactMethod
  public void cancelReferralPosterShare(
    String requestId,
    Promise promise
  ) {
    referralPosterShare.cancel(requestId, promise);
  }

  @Override
  public void invalidate() {
    // Releases the share helper's state before the base class invalidates the module.
    referralPosterShare.dispose();
    super.invalidate();
  }

  @ReactMethod
  public void copyReferralText(String text, Promise promise) {
    PersonalReferralMedia.copy(getReactApplicationContext(), text, promise);
  }

  @ReactMethod
  public void saveReferralPoster(
    String base64,
    String code,
    Promise promise
  ) {
    PersonalReferralMedia.save(
      getReactApplicationContext(),
      base64,
      code,
      promise
    );
  }

  @ReactMethod
  public void inspectSharing(Promise promise) {
    WechatShareBridge.inspect(getReactApplicationContext(), promise);
  }

  @ReactMethod
  public void shareWebpage(ReadableMap request, Promise promise) {
    WechatShareBridge.send(
      getReactApplicationContext(),
      getCurrentActivity() != null,
      request,
      promise
    );
  }

  @ReactMethod
  public void clearShare(String requestId, Promise promise) {
    WechatShareBridge.clear(requestId);
    // Resolves with null whether or not anything was cleared.
    promise.resolve(null);
  }

  public static void notifyReturn(int code) {
    // Returns silently, dropping the code, when no module is alive or its React instance is gone.
    PdzWechatModule current = instance.get();
    if (current == null || !current.getReactApplicationContext().hasActiveReactInstance()) return;
    try {
      current
        .getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit("pdzWechatReturn", code);
    } catch (RuntimeException error) {
      // A failed emit clears the reference, so later returns are dropped until a new module is
      // constructed.
      instance = new WeakReference<>(null);
    }
  }

  @ReactMethod
  public void inspect(Promise promise) {
    IWXAPI wxapi = null;
    try {
      var context = getReactApplicationContext();
      var response = Arguments.createMap();
      var binding = Arguments.createMap();
      // Each binding field is copied as WechatBinding reports it, even when the binding is not
      // ready.
      for (var key : new String[] {
        "appId",
        "merchantId",
        "packageName",
        "certificateSha256",
        "wechatSignatureMd5",
      }) binding.putString(key, WechatBinding.value(context, key));
      var ready = WechatBinding.ready(context);
      boolean installed = false;
      boolean paymentSupported = false;
      // The API handle is created only for a ready binding; otherwise installed and
      // paymentSupported stay false.
      if (ready) {
        wxapi = WXAPIFactory.createWXAPI(
          context,
          WechatBinding.value(context, "appId"),
          true
        );
        installed = wxapi.isWXAppInstalled();
        paymentSupported =
          installed &&
          wxapi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
      }
      response.putBoolean("ready", ready);
      response.putBoolean("installed", installed);
      response.putBoolean("paymentSupported", paymentSupported);
      response.putMap("binding", binding);
      promise.resolve(response);
    } catch (Exception error) {
      // Any exception, whether from the binding lookups or from the SDK, gives this one error
      // code.
      promise.reject(
        "WECHAT_BINDING_UNAVAILABLE",
        "微信应用绑定尚未核验"
      );
    } finally {
      if (wxapi != null) wxapi.detach();
    }
  }

  @ReactMethod
  public void open(ReadableMap request, Promise promise) {
    // A second call while one is pending is rejected at once and never reaches the UI thread.
    if (!opening.compareAndSet(false, true)) {
      promise.reject("WECHAT_BUSY", "原支付请求处理中");
      return;
    }
    // The work runs on the UI queue thread, so open returns before the promise settles.
    getReactApplicationContext().runOnUiQueueThread(() -> {
      IWXAPI wxapi = null;
      try {
        var context = getReactApplicationContext();
        // A binding that is not ready, or no current activity, throws and is reported as
        // WECHAT_OPEN_FAILED.
        if (!WechatBinding.ready(context) || getCurrentActivity() == null) {
          throw new IllegalStateException();
        }
        var payment = new PayReq();
        payment.appId = request.getString("appId");
        payment.partnerId = request.getString("partnerId");
        payment.prepayId = request.getString("prepayId");
        payment.packageValue = request.getString("packageValue");
        payment.nonceStr = request.getString("nonceStr");
        payment.timeStamp = request.getString("timeStamp");
        payment.sign = request.getString("sign");
        // Each request gets a fresh random transaction id.
        payment.transaction = UUID.randomUUID().toString();
        // App and merchant IDs must match the binding, so a null appId or partnerId fails too. The
        // package must be Sign=WXPay. timeStamp is ten digits of seconds, times 1000 gives
        // milliseconds, and it must lie within 300000 ms of the device clock; a timestamp 301
        // seconds old fails.
        if (
          !WechatBinding.value(context, "appId").equals(payment.appId) ||
          !WechatBinding.value(context, "merchantId").equals(payment.partnerId) ||
          !"Sign=WXPay".equals(payment.packageValue) ||
          payment.prepayId == null ||
          !payment.prepayId.matches("[A-Za-z0-9_-]{1,128}") ||
          payment.nonceStr == null ||
          !payment.nonceStr.matches("[A-Za-z0-9_-]{1,64}") ||
          payment.sign == null ||
          !payment.sign.matches("[A-Za-z0-9+/=]{40,1024}") ||
          payment.timeStamp == null ||
          !payment.timeStamp.matches("[0-9]{10}") ||
          Math.abs(Long.parseLong(payment.timeStamp) * 1000 - System.currentTimeMillis()) > 300_000
        ) throw new IllegalArgumentException();
        wxapi = WXAPIFactory.createWXAPI(context, payment.appId, true);
        if (!wxapi.isWXAppInstalled()) {
          // No web fallback is tried, and the finally block still detaches the handle and clears
          // the busy flag.
          promise.reject("WECHAT_NOT_INSTALLED", "未安装微信，不会改用网页支付");
          return;
        }
        if (wxapi.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
          promise.reject(
            "WECHAT_PAYMENT_UNSUPPORTED",
            "当前微信版本不支持 App 支付，请更新微信；原单可继续查询"
          );
          return;
        }
        // Either call returning false counts as a launch failure.
        if (!wxapi.registerApp(payment.appId) || !wxapi.sendReq(payment)) {
          throw new IllegalStateException();
        }
        // Resolves once the request is handed to WeChat, not when the payment completes.
        promise.resolve("returned");
      } catch (Exception error) {
        promise.reject(
          "WECHAT_OPEN_FAILED",
          "微信未调起；请查询原单，不要重复下单"
        );
      } finally {
        if (wxapi != null) wxapi.detach();
        opening.set(false);
      }
    });
  }
}
