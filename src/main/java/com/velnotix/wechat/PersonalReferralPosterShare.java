/*
 * Stages a validated poster PNG in an app cache folder under a caller-supplied 32-hex request id,
 * then opens the system share chooser for it through a FileProvider URI. prepare must succeed
 * before open is called with the same id. Only one Pending is active at a time, and each entry
 * point hops to the UI queue thread before touching active, cancelled or Pending fields. The open
 * promise resolves "opened" when ChosenReceiver reports a picked target. It resolves "cancelled"
 * when clear tears the share down, which happens through cancel, a new prepare, the chooser
 * closing, the five-minute timer or dispose.
 */
package com.velnotix.wechat;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public final class PersonalReferralPosterShare extends BaseActivityEventListener {
  /**
   * Five minutes: the age limit for staged files and the delay after which a prepared poster is
   * cleared.
   */
  private static final long TTL_MS = 300_000L;
  /**
   * Feeds request codes; masking with 0x3FFF and adding 16384 keeps them in 16384..32767, e.g. the
   * first call gives 16385 and the 16384th wraps to 16384.
   */
  private static final AtomicInteger sequence = new AtomicInteger();
  /**
   * Lets the system-created ChosenReceiver reach the most recently constructed module without
   * keeping it alive.
   */
  private static WeakReference<PersonalReferralPosterShare> instance = new WeakReference<>(null);
  private final ReactApplicationContext context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private Pending active;
  /**
   * Only the last cancelled request id is remembered; prepare and open refuse that id.
   */
  private String cancelled;
  /**
   * Volatile because dispose sets it on the caller's thread while queued tasks read it.
   */
  private volatile boolean disposed;

  public PersonalReferralPosterShare(ReactApplicationContext value) {
    context = value;
    context.addActivityEventListener(this);
    instance = new WeakReference<>(this);
    sweep();
  }

  /**
   * Returns the cache subfolder, creating it if needed, and throws unless its canonical parent is
   * exactly the canonical cache directory, so a folder resolving elsewhere is never used.
   */
  private File directory() throws Exception {
    File value = new File(context.getCacheDir(), "pdz-referral-share");
    if (!value.isDirectory() && !value.mkdir()) throw new IllegalStateException();
    if (!value.getCanonicalFile().getParentFile().equals(context.getCacheDir().getCanonicalFile())) throw new IllegalStateException();
    return value;
  }

  /**
   * Cleans up leftovers: deletes only files named like a request id plus .png that sit directly in
   * the folder and are older than TTL_MS; any error ends the sweep silently.
   */
  private void sweep() {
    try {
      File root = directory();
      File[] items = root.listFiles();
      if (items == null) return;
      for (File item : items) if (item.getName().matches("[a-f0-9]{32}\\.png") && item.getCanonicalFile().getParentFile().equals(root.getCanonicalFile()) && System.currentTimeMillis() - item.lastModified() > TTL_MS) item.delete();
    } catch (Exception ignored) {}
  }

  public void prepare(String base64, String code, String requestId, Promise promise) {
    context.runOnUiQueueThread(() -> {
      Pending created = null;
      try {
        // Rejects ids that are not 32 lowercase hex characters or were cancelled, and every call
        // after dispose.
        if (disposed || requestId == null || !requestId.matches("[a-f0-9]{32}") || requestId.equals(cancelled)) throw new IllegalArgumentException();
        // Any earlier staged poster is torn down first, resolving its open promise with
        // "cancelled", even if this prepare then fails.
        clear(active);
        sweep();
        byte[] bytes = PersonalReferralMedia.posterBytes(base64, code);
        File file = new File(directory(), requestId + ".png");
        // createNewFile fails when a file with this id already exists, so an id cannot overwrite a
        // poster still on disk.
        if (!file.createNewFile()) throw new IllegalStateException();
        // created is set right after the file exists, so the catch block deletes it on any later
        // failure.
        created = new Pending(requestId, file, 16384 + (sequence.incrementAndGet() & 0x3FFF));
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
        // The written file is read back and compared with the decoded bytes, stopping early if it
        // grows past their length.
        try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[8192]; int read;
          while ((read = input.read(buffer)) != -1) { if (output.size() + read > bytes.length) throw new IllegalStateException(); output.write(buffer, 0, read); }
          if (!Arrays.equals(bytes, output.toByteArray())) throw new IllegalStateException();
        }
        active = created;
        Pending expected = created;
        // The timer clears only if this same Pending is still active, so a newer prepare or an
        // earlier clear turns it into a no-op.
        handler.postDelayed(() -> { if (active == expected) clear(expected); }, TTL_MS);
        promise.resolve(true);
      } catch (Exception ignored) { clear(created); promise.reject("REFERRAL_POSTER_PREPARE_FAILED", "海报准备未完成，请重试"); }
    });
  }

  public void open(String requestId, Promise promise) {
    context.runOnUiQueueThread(() -> {
      Pending pending = active;
      // The catch tears down the Pending only if this call owns it, meaning no promise is stored
      // yet or this one is. A second open that fails the guard because a share is already running
      // is rejected without disturbing that share. result is nulled before clear so this promise
      // is rejected rather than also resolved.
      try {
        Activity activity = context.getCurrentActivity();
        // Open proceeds only for the active, unexpired, not yet opened request whose id matches
        // and was not cancelled, and only while a live activity has window focus; age is measured
        // from the file's modification time.
        if (disposed || pending == null || !pending.id.equals(requestId) || requestId.equals(cancelled) || pending.result != null || pending.chosen || activity == null || activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus() || System.currentTimeMillis() - pending.file.lastModified() > TTL_MS) throw new IllegalStateException();
        pending.uri = FileProvider.getUriForFile(context, context.getPackageName() + ".pdz.referral", pending.file);
        // The data URI carries the request id, so the receiver can match the broadcast to this
        // Pending.
        Intent callback = new Intent(context, ChosenReceiver.class).setAction(context.getPackageName() + ".REFERRAL_POSTER_CHOSEN").setData(Uri.parse("pdz-referral-share:" + requestId));
        // CANCEL_CURRENT replaces any older PendingIntent with the same request code, ONE_SHOT
        // lets it fire once, and on Android 12+ it must be mutable so the chooser can add the
        // chosen-component extra.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        pending.callback = PendingIntent.getBroadcast(context, pending.requestCode, callback, flags);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, pending.uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Putting the URI in ClipData as well as EXTRA_STREAM lets the read grant flag cover it
        // for the receiving app.
        send.setClipData(ClipData.newRawUri("攀登者邀请海报", pending.uri));
        Intent chooser = Intent.createChooser(send, "分享邀请海报", pending.callback.getIntentSender());
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The promise is stored before the chooser starts, so a later open sees a share in
        // progress and clear can settle it.
        pending.result = promise;
        pending.activity = new WeakReference<>(activity);
        activity.startActivityForResult(chooser, pending.requestCode);
      } catch (Exception ignored) { if (pending != null && pending.id.equals(requestId) && (pending.result == null || pending.result == promise)) { pending.result = null; clear(pending); } promise.reject("REFERRAL_POSTER_SHARE_FAILED", "海报分享未打开，请重试"); }
    });
  }

  public void cancel(String requestId, Promise promise) {
    // The id is recorded even if nothing is active, so a later prepare or open with it is refused;
    // an active match is cleared, resolving its open promise with "cancelled".
    context.runOnUiQueueThread(() -> { cancelled = requestId; if (active != null && active.id.equals(requestId)) clear(active); promise.resolve(null); });
  }

  /**
   * Tears down a Pending in order: detach it, cancel the callback so it can no longer be sent,
   * close the chooser if no target was chosen, revoke the URI grant, delete the file, then settle
   * any stored promise with "cancelled".
   */
  private void clear(Pending pending) {
    if (pending == null) return;
    if (active == pending) active = null;
    if (pending.callback != null) pending.callback.cancel();
    Activity activity = pending.activity.get();
    if (!pending.chosen && activity != null && !activity.isFinishing()) { try { activity.finishActivity(pending.requestCode); } catch (RuntimeException ignored) {} }
    if (pending.uri != null) { try { context.revokeUriPermission(pending.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (RuntimeException ignored) {} }
    pending.file.delete();
    if (pending.result != null) { pending.result.resolve("cancelled"); pending.result = null; }
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    Pending pending = active;
    if (pending == null || pending.requestCode != requestCode) return;
    // The chooser closing does not clear at once: a 250 ms delay lets a chosen broadcast mark the
    // Pending first, and a chosen Pending keeps its file and grant until the TTL timer or the next
    // prepare.
    handler.postDelayed(() -> { if (active == pending && !pending.chosen) clear(pending); }, 250L);
  }

  private void chosen(String requestId) {
    Pending pending = active;
    // Ignores stale or repeated broadcasts: only the active matching request with an unsettled
    // promise, not yet chosen, is marked.
    if (disposed || pending == null || !pending.id.equals(requestId) || pending.result == null || pending.chosen) return;
    pending.chosen = true;
    pending.result.resolve("opened");
    pending.result = null;
  }

  public void dispose() {
    disposed = true;
    context.removeActivityEventListener(this);
    // Clearing and removing the delayed callbacks run on the UI queue, after tasks already queued
    // there.
    context.runOnUiQueueThread(() -> { clear(active); handler.removeCallbacksAndMessages(null); });
    // Clears the static reference only if no newer module has replaced it.
    if (instance.get() == this) instance.clear();
  }

  public static final class ChosenReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      PersonalReferralPosterShare module = instance.get();
      // Ignores broadcasts without the expected action or the module's URI scheme; the request id
      // is the scheme-specific part, e.g. pdz-referral-share:<id> yields <id>.
      if (module == null || intent == null || !(context.getPackageName() + ".REFERRAL_POSTER_CHOSEN").equals(intent.getAction()) || intent.getData() == null || !"pdz-referral-share".equals(intent.getData().getScheme())) return;
      // Requires the chosen-component extra, which the chooser adds when a target is picked.
      if (!(intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT) instanceof ComponentName)) return;
      module.chosen(intent.getData().getSchemeSpecificPart());
    }
  }

  /**
   * Per-request state: id, file and requestCode are fixed, while the rest is filled by open and
   * read by clear and chosen.
   */
  private static final class Pending {
    final String id; final File file; final int requestCode;
    Promise result; PendingIntent callback; Uri uri; WeakReference<Activity> activity = new WeakReference<>(null); boolean chosen;
    Pending(String requestId, File value, int code) { id = requestId; file = value; requestCode = code; }
  }
}
