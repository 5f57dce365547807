/*
 * Validates referral codes and poster images coming from the JavaScript side, then either copies a
 * code or invite link to the clipboard or saves the poster into the shared image collection. Each
 * public entry point settles the given Promise. It resolves true only after the result has been
 * read back and verified. Any failure instead goes to the catch block, which rejects with a fixed
 * error code and message. posterBytes is also called by the share module, so the same checks apply
 * before a poster is shared.
 */
package com.velnotix.wechat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class PersonalReferralMedia {
  private static boolean validCode(String value) {
    return value != null && value.matches("PDZ[2-9A-HJ-NP-Z]{20}");
  }

  /**
   * Returns the decoded bytes only when the code is valid and the payload is a Base64 PNG of
   * exactly 1080x1440, otherwise throws IllegalArgumentException. The 3,000,000-character cap and
   * the fixed text prefix are checked before decoding, so oversized or wrongly typed input is
   * refused without allocating the decoded array.
   */
  static byte[] posterBytes(String base64, String code) {
    if (!validCode(code) || base64 == null || base64.length() > 3_000_000 || !base64.startsWith("iVBORw0KGgo")) throw new IllegalArgumentException();
    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    // Only the header is parsed, filling outWidth, outHeight and outMimeType without allocating
    // pixel memory.
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    // Example: a 1080x1920 PNG passes every earlier check but fails here.
    if (bounds.outWidth != 1080 || bounds.outHeight != 1440 || !"image/png".equals(bounds.outMimeType)) throw new IllegalArgumentException();
    return bytes;
  }

  public static void copy(ReactApplicationContext context, String value, Promise promise) {
    try {
      // Accepts either a bare code or the fixed invite-link prefix followed by a valid code; the
      // null check keeps startsWith from running on null.
      boolean deepLink = value != null && value.startsWith("https://invite.example/r/") && validCode(value.substring("https://invite.example/r/".length()));
      if (!validCode(value) && !deepLink) throw new IllegalArgumentException();
      ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard == null) throw new IllegalStateException();
      // The whole value, link or bare code, is written as plain text under a fixed label.
      clipboard.setPrimaryClip(ClipData.newPlainText("攀登者邀请", value));
      ClipData clip = clipboard.getPrimaryClip();
      // Reading the clip back confirms the write took effect: exactly one item whose text equals
      // the value, otherwise the call counts as failed.
      if (clip == null || clip.getItemCount() != 1 || !value.contentEquals(clip.getItemAt(0).getText())) throw new IllegalStateException();
      promise.resolve(true);
    } catch (Exception ignored) {
      // Every failure, including a missing clipboard service, ends in the same rejection code and
      // message.
      promise.reject("REFERRAL_COPY_FAILED", "剪贴板未更新，请重试");
    }
  }

  public static void save(ReactApplicationContext context, String base64, String code, Promise promise) {
    ContentValues values = null;
    Uri uri = null;
    try {
      // RELATIVE_PATH and IS_PENDING only exist from Android 10 (API 29), so older versions are
      // rejected before any work is done.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw new IllegalArgumentException();
      byte[] bytes = posterBytes(base64, code);
      values = new ContentValues();
      values.put(MediaStore.Images.Media.DISPLAY_NAME, "PDZ-" + code + ".png");
      values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
      values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/PDZ");
      // The row is inserted as pending so the image stays hidden from other apps until it has been
      // written and verified.
      values.put(MediaStore.Images.Media.IS_PENDING, 1);
      uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) throw new IllegalStateException();
      try (OutputStream stream = context.getContentResolver().openOutputStream(uri)) {
        if (stream == null) throw new IllegalStateException();
        stream.write(bytes);
      }
      // Reads the stored image back and compares it byte for byte; the size check stops as soon as
      // more data arrives than was written, instead of buffering an oversized file.
      try (InputStream stream = context.getContentResolver().openInputStream(uri); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        if (stream == null) throw new IllegalStateException();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
          if (out.size() + read > bytes.length) throw new IllegalStateException();
          out.write(buffer, 0, read);
        }
        if (!Arrays.equals(bytes, out.toByteArray())) throw new IllegalStateException();
      }
      // Clearing first makes the update change only IS_PENDING; exactly one updated row is
      // required.
      values.clear();
      values.put(MediaStore.Images.Media.IS_PENDING, 0);
      if (context.getContentResolver().update(uri, values, null, null) != 1) throw new IllegalStateException();
      // The image is published; keep it even if resolving the promise fails.
      uri = null;
      promise.resolve(true);
    } catch (Exception ignored) {
      // A non-null uri here means a row was inserted but not published, so it is deleted; a
      // failing delete is ignored so the rejection still happens.
      if (uri != null) try { context.getContentResolver().delete(uri, null, null); } catch (Exception ignoredDelete) {}
      promise.reject("REFERRAL_SAVE_FAILED", "相册保存未完成，请使用 Android 10 或更新版本后重试");
    }
  }
}
