// Stand-in for the WeChat app, a host program these machines lack. Under Robolectric it installs a
// package com.tencent.mm that the real WeChat SDK accepts (WeChat's signing certificate as the
// SDK's WXApiImplComm checks it, the SDK's own version as OPEN_SDK_VERSION, and its entry activity
// for payments), takes the requests that the SDK sends it, and answers each as WeChat does: a
// response built by the SDK's model classes, sent through the SDK's MMessageActV2 channel to the
// app's WXPayEntryActivity or WXEntryActivity, which the manifest must declare. As a billing
// stand-in it answers a payment unpaid (user cancelled) unless the test sets payCode.
package com.velnotix.device;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class WechatApp {
  private static final String CERTIFICATE =
      "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302" +
      "383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355" +
      "040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564" +
      "313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f" +
      "706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a17" +
      "0d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f" +
      "6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f" +
      "6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e742047" +
      "75616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e06035504" +
      "03130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb13" +
      "23670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859" +
      "e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c37355" +
      "0ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c" +
      "8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad" +
      "341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93e" +
      "ce5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

  /** The code WeChat answers a payment with; only a test sets another. */
  public int payCode = BaseResp.ErrCode.ERR_USER_CANCEL;
  private final Application application = RuntimeEnvironment.getApplication();

  public static WechatApp install() {
    PackageInfo wechat = new PackageInfo();
    wechat.packageName = MMessageActV2.MM_ENTRY_PACKAGE_NAME;
    wechat.signatures = new Signature[] {new Signature(CERTIFICATE)};
    wechat.applicationInfo = new ApplicationInfo();
    wechat.applicationInfo.packageName = wechat.packageName;
    wechat.applicationInfo.metaData = new Bundle();
    wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
    wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
        MMessageActV2.MM_MSG_ENTRY_CLASS_NAME);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    return new WechatApp();
  }

  /** The next request that the SDK sent to WeChat, or null. */
  public Intent nextRequest() {
    for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; )
      if (intent.getComponent() != null
          && MMessageActV2.MM_ENTRY_PACKAGE_NAME.equals(intent.getComponent().getPackageName()))
        return intent;
    return null;
  }

  /** Answers a payment request; returns the app's activity that took the answer. */
  public Activity answerPay(Intent request) throws Exception {
    PayReq payment = new PayReq();
    payment.fromBundle(request.getExtras());
    PayResp response = new PayResp();
    response.errCode = payCode;
    response.transaction = payment.transaction;
    response.prepayId = payment.prepayId;
    return answer(request, response, ".wxapi.WXPayEntryActivity");
  }

  /** Answers a share request with its transaction and the given code. */
  public Activity answerShare(Intent request, int code) throws Exception {
    SendMessageToWX.Resp response = new SendMessageToWX.Resp();
    response.errCode = code;
    response.transaction = new SendMessageToWX.Req(request.getExtras()).transaction;
    return answer(request, response, MMessageActV2.DEFAULT_ENTRY_CLASS_NAME);
  }

  @SuppressWarnings("unchecked")
  private Activity answer(Intent request, BaseResp response, String entry) throws Exception {
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = request.getStringExtra("_mmessage_appPackage");
    args.targetClassName = args.targetPkgName + entry;
    args.content = request.getStringExtra("_mmessage_content");
    args.bundle = new Bundle();
    response.toBundle(args.bundle);
    args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
    ContextWrapper wechat = new ContextWrapper(application) {
      @Override
      public String getPackageName() {
        return MMessageActV2.MM_ENTRY_PACKAGE_NAME;
      }
    };
    if (!MMessageActV2.send(wechat, args)) throw new IllegalStateException("not sent");
    Intent delivered = shadowOf(application).getNextStartedActivity();
    if (application.getPackageManager().resolveActivity(delivered, 0) == null)
      throw new IllegalStateException("no activity declared for " + delivered.getComponent());
    Class<? extends Activity> target =
        (Class<? extends Activity>) Class.forName(delivered.getComponent().getClassName());
    return Robolectric.buildActivity(target, delivered).setup().get();
  }
}
