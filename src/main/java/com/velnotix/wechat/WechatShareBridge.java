/*
 * Connects a React Native module to the WeChat OpenSDK so a web page link can be shared to a chat
 * session or to the timeline. inspect reports the configured binding and what the installed client
 * supports. send checks the request, claims one process-wide pending slot, and then builds and
 * sends the message on the UI queue thread. receive or clear later releases that slot. Because the
 * sent flag is set under the Pending monitor, receive only emits a JS event for a request that was
 * actually handed to the SDK.
 */
package com.velnotix.wechat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

public final class WechatShareBridge {
  /**
   * Holds at most one request at a time. send claims the slot only by compareAndSet from null, and
   * an expired entry is swept at the start of the next send.
   */
  private static final AtomicReference<Pending> pending = new AtomicReference<>(null);
  private WechatShareBridge() {}
  /**
   * Resolves a map even when the binding is not ready, in which case installed, session and
   * timeline stay false. The SDK handle is created only when ready and is detached in finally. Any
   * exception rejects.
   */
  public static void inspect(ReactApplicationContext context, Promise promise) { IWXAPI api = null; try {
      WritableMap result = Arguments.createMap(); WritableMap binding = Arguments.createMap();
      for (String key : new String[]{"appId", "packageName", "certificateSha256", "wechatSignatureMd5"}) binding.putString(key, WechatBinding.value(context, key));
      boolean ready = WechatBinding.shareReady(context), installed = false, session = false, timeline = false;
      if (ready) { api = WXAPIFactory.createWXAPI(context, WechatBinding.value(context, "appId"), true); installed = api.isWXAppInstalled();
        session = installed && api.getWXAppSupportAPI() > 0; timeline = installed && api.getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT; }
      // callbackVerified is true only when the stored value is exactly the string "true".
      result.putBoolean("ready", ready); result.putBoolean("callbackVerified", "true".equals(WechatBinding.value(context, "shareCallbackVerified")));
      result.putBoolean("installed", installed); result.putBoolean("sessionSupported", session);
      result.putBoolean("timelineSupported", timeline); result.putMap("binding", binding); promise.resolve(result); } catch (Exception error) { promise.reject("WECHAT_SHARE_UNAVAILABLE", "微信分享暂未开放"); } finally { if (api != null) api.detach(); } }
  /**
   * Any exception in the synchronous part, including malformed input, rejects with the same busy
   * code. The transaction must be a version-4 UUID in either case, and scene must be session or
   * timeline.
   */
  public static void send(ReactApplicationContext context, boolean verified, ReadableMap request, Promise promise) { String transaction; String scene; Pending current; try { transaction = request.getString("transaction"); scene = request.getString("scene");
      if (transaction == null || !transaction.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}") || !("session".equals(scene) || "timeline".equals(scene))) throw new IllegalArgumentException();
      // Compare-and-set clears only this expired instance, so a request that replaced it
      // concurrently is not removed.
      Pending previous = pending.get(); if (previous != null && previous.deadline <= SystemClock.elapsedRealtime()) pending.compareAndSet(previous, null);
      current = new Pending(transaction, scene, context); if (!pending.compareAndSet(null, current)) throw new IllegalStateException(); } catch (Exception error) { promise.reject("WECHAT_SHARE_BUSY", "微信分享暂不可用或上次请求仍在处理中"); return; }
    // Ownership and the deadline are checked again, because clear, receive or expiry may happen
    // between queueing and running.
    context.runOnUiQueueThread(() -> { IWXAPI api = null; try { if (pending.get() != current || current.deadline <= SystemClock.elapsedRealtime()) throw new IllegalStateException();
        // The request must hold exactly five entries, so any extra key is rejected.
        if (!verified || !(context.getCurrentActivity() != null && context.hasActiveReactInstance() && WechatBinding.shareReady(context)) || request.toHashMap().size() != 5) throw new IllegalArgumentException();
        String title = request.getString("title"); String description = request.getString("description"); String url = request.getString("url");
        // The title must be non-empty, free of control and bidi override or isolate characters,
        // and at most 512 UTF-8 bytes. For example, 171 three-byte CJK characters make 513 bytes
        // and fail. The description may be empty but is capped at 1024 bytes.
        if (title == null || title.isEmpty() || title.matches("(?s).*[\\p{Cntrl}\\u202a-\\u202e\\u2066-\\u2069].*") || title.getBytes(StandardCharsets.UTF_8).length > 512 || description == null || description.matches("(?s).*[\\p{Cntrl}\\u202a-\\u202e\\u2066-\\u2069].*") || description.getBytes(StandardCharsets.UTF_8).length > 1024 || url == null || url.contains("%") || url.contains("\\") || url.contains("@")) throw new IllegalArgumentException();
        // The whole string must equal the https host plus path. For example, adding ":443" fails
        // both the port check and the equality check. A trailing slash or a non-UUID id fails the
        // path pattern.
        Uri uri = Uri.parse(url); if (!"https".equals(uri.getScheme()) || !"links.example".equals(uri.getHost()) || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || !uri.getPath().matches("/(posts|activities|courses)/[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}") || !url.equals("https://links.example" + uri.getPath())) throw new IllegalArgumentException();
        api = WXAPIFactory.createWXAPI(context, WechatBinding.value(context, "appId"), true); if (!api.isWXAppInstalled() || ("timeline".equals(scene) && api.getWXAppSupportAPI() < Build.TIMELINE_SUPPORTED_SDK_INT)) throw new IllegalStateException();
        WXWebpageObject webpage = new WXWebpageObject(); webpage.webpageUrl = url; WXMediaMessage message = new WXMediaMessage(webpage); message.title = title; message.description = description; message.thumbData = thumbnail(context); SendMessageToWX.Req wxRequest = new SendMessageToWX.Req(); wxRequest.transaction = transaction; wxRequest.scene = "timeline".equals(scene) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession; wxRequest.message = message;
        // receive and clear lock the same object, so neither can run between the ownership check
        // and sendReq. sent is set first, so a callback that waits on the lock sees it. If sendReq
        // returns false, the catch frees the slot.
        synchronized (current) { if (pending.get() != current || !api.registerApp(WechatBinding.value(context, "appId"))) throw new IllegalStateException(); current.sent = true; if (!api.sendReq(wxRequest)) throw new IllegalStateException(); }
        WritableMap result = Arguments.createMap(); result.putBoolean("accepted", true); result.putString("transaction", transaction); promise.resolve(result); }
      catch (Exception error) { pending.compareAndSet(current, null); promise.reject("WECHAT_SHARE_OPEN_FAILED", "微信分享未能打开"); }
      finally { if (api != null) api.detach(); } }); }
  /**
   * Renders the app icon into a 96×96 ARGB bitmap and encodes it as lossless PNG. It throws if
   * encoding fails or the result exceeds 32768 bytes. The bitmap is recycled in every case.
   */
  private static byte[] thumbnail(ReactApplicationContext context) throws Exception { Drawable drawable = context.getApplicationInfo().loadIcon(context.getPackageManager()); Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888); try { drawable.setBounds(0, 0, 96, 96); drawable.draw(new Canvas(bitmap)); ByteArrayOutputStream output = new ByteArrayOutputStream(); if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output) || output.size() > 32768) throw new IllegalStateException(); return output.toByteArray(); } finally { bitmap.recycle(); } }
  /**
   * Releases the slot only for a matching transaction, whether or not it was sent. The lock makes
   * it wait for an in-progress send block.
   */
  public static void clear(String transaction) { Pending current = pending.get(); if (current != null && current.transaction.equals(transaction)) { synchronized (current) { pending.compareAndSet(current, null); } } }
  /**
   * Returns false for an unknown, unsent or expired transaction, and for a duplicate callback
   * after the slot has been taken. If the weakly held context is gone or inactive, the slot is
   * already freed but the event is dropped.
   */
  public static boolean receive(String transaction, int wechatCode) { Pending current = pending.get(); if (current == null || transaction == null || !current.transaction.equals(transaction)) return false; synchronized (current) { if (!current.sent || current.deadline <= SystemClock.elapsedRealtime() || !pending.compareAndSet(current, null)) return false; } ReactApplicationContext context = current.context.get(); if (context == null || !context.hasActiveReactInstance()) return false; WritableMap payload = Arguments.createMap(); payload.putString("transaction", current.transaction); payload.putString("scene", current.scene); payload.putInt("code", wechatCode); context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("pdzWechatShareReturn", payload); return true; }
  /**
   * The deadline is 120 seconds after creation on elapsedRealtime, which keeps counting through
   * deep sleep and ignores wall-clock changes. sent is read and written only under this instance's
   * monitor.
   */
  private static final class Pending { final String transaction; final String scene; final long deadline; final WeakReference<ReactApplicationContext> context; boolean sent; Pending(String transaction, String scene, ReactApplicationContext context) { this.transaction = transaction; this.scene = scene; this.deadline = SystemClock.elapsedRealtime() + 120_000L; this.context = new WeakReference<>(context); } }
}
