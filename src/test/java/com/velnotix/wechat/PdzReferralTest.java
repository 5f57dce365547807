package com.velnotix.wechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.NativeModule;
import com.velnotix.device.MediaStoreProvider;
import com.velnotix.host.JsPromise;
import com.velnotix.host.ReactHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdzReferralTest {
  private static final String CODE = "PDZ7KQ2M9XHT4WRC8NJV3BG";
  /**
   * 32 lowercase hex digits, which also serve as the cached poster's file name.
   */
  private static final String REQUEST = "0f4c2a9be1d84c7a9f3b5e6d7c8a9b01";
  private ReactHost host;
  private NativeModule module;
  private MediaStoreProvider media;

  @Before
  public void start() throws Exception {
    // Each test is a new app process: FileProvider keeps the paths it read from the last one.
    Field paths = FileProvider.class.getDeclaredField("sCache");
    paths.setAccessible(true);
    ((Map<?, ?>) paths.get(null)).clear();
    media = Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY).get();
    host = new ReactHost();
    module = host.modules(new PdzWechatPackage()).get("PdzWechatAppPay");
  }

  /**
   * A PNG of one solid colour. Only its size matters to the module: 1080x1440 is accepted and
   * 1080x1080 is not.
   */
  private static byte[] png(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(250, 200, 60));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  private static String base64(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  /**
   * Waits until the promise settles, so the caller can read its value or its code.
   */
  private JsPromise call(String method, Object... arguments) throws Exception {
    return host.call(module, method, arguments).await();
  }

  @Test
  public void copyReferralTextPutsTheCodeOrLinkOnTheClipboard() throws Exception {
    ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
    for (String text : new String[] {CODE, "https://invite.example/r/" + CODE}) {
      assertEquals(true, call("copyReferralText", text).value);
      assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
    // A wrong final character, a link with a trailing slash and a three-letter code are each
    // refused.
    for (String text : new String[] {"PDZ7KQ2M9XHT4WRC8NJV3BI", "https://invite.example/r/" + CODE + "/", "PDZ"})
      assertEquals("REFERRAL_COPY_FAILED", call("copyReferralText", text).code);
  }

  @Test
  public void saveReferralPosterPublishesOneImage() throws Exception {
    byte[] poster = png(1080, 1440);
    assertEquals(true, call("saveReferralPoster", base64(poster), CODE).value);
    // Exactly one row, so a successful save leaves no extra row behind.
    assertEquals(1, media.rows.size());
    long id = media.rows.keySet().iterator().next();
    ContentValues row = media.rows.get(id);
    assertEquals("PDZ-" + CODE + ".png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    assertEquals("Pictures/PDZ", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    // IS_PENDING is back at 0, which shows the module published the row once its bytes were
    // written.
    assertEquals(0, (int) row.getAsInteger(MediaStore.Images.Media.IS_PENDING));
    // The stored file must equal the input byte for byte, so the poster is written as given and
    // not re-encoded.
    assertArrayEquals(poster, Files.readAllBytes(media.file(id).toPath()));
  }

  @Test
  public void saveReferralPosterRefusesOtherImagesAndLeavesNoRow() throws Exception {
    // A square PNG, a GIF header and a short code all fail, and afterwards no row remains in the
    // store.
    assertEquals("REFERRAL_SAVE_FAILED", call("saveReferralPoster", base64(png(1080, 1080)), CODE).code);
    assertEquals("REFERRAL_SAVE_FAILED", call("saveReferralPoster", base64("GIF89a".getBytes()), CODE).code);
    assertEquals("REFERRAL_SAVE_FAILED", call("saveReferralPoster", base64(png(1080, 1440)), "PDZ123").code);
    assertTrue(media.rows.isEmpty());
  }

  private File poster(String request) {
    // The file that prepareReferralPosterShare writes: cache dir, then pdz-referral-share, then
    // the request id plus .png.
    return new File(host.getCacheDir(), "pdz-referral-share/" + request + ".png");
  }

  private Intent chooser() {
    // Idling the main looper runs the posted chooser start before the test reads the started
    // intent.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(host.activity.get()).getNextStartedActivityForResult().intent;
  }

  @Test
  public void aPreparedPosterIsSharedThroughTheChooser() throws Exception {
    byte[] poster = png(1080, 1440);
    assertEquals(true, call("prepareReferralPosterShare", base64(poster), CODE, REQUEST).value);
    assertArrayEquals(poster, Files.readAllBytes(poster(REQUEST).toPath()));

    // This promise is not awaited yet, because it settles only when the chooser reports a choice
    // or the share is cancelled.
    JsPromise opening = host.call(module, "openReferralPosterShare", REQUEST);
    Intent chooser = chooser();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/png", send.getType());
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    // The poster is shared through a content URI on the referral authority, and the receiver is
    // granted read permission.
    assertEquals("content://com.velnotix.community.pdz.referral", stream.getScheme() + "://" + stream.getAuthority());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertArrayEquals(poster, host.getContentResolver().openInputStream(stream).readAllBytes());

    // Sending the chosen component through the chooser's result IntentSender plays the system's
    // report of the user's pick, and the open then resolves "opened".
    IntentSender callback = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class);
    callback.sendIntent(host, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
        new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")), null, null);
    assertEquals("opened", opening.await().value);
    // Once the share has opened, the same request cannot be opened again.
    assertEquals("REFERRAL_POSTER_SHARE_FAILED", call("openReferralPosterShare", REQUEST).code);
  }

  @Test
  public void cancelDeletesThePosterAndEndsTheShare() throws Exception {
    String poster = base64(png(1080, 1440));
    call("prepareReferralPosterShare", poster, CODE, REQUEST);
    // An unknown request id fails and leaves the prepared request usable.
    assertEquals("REFERRAL_POSTER_SHARE_FAILED", call("openReferralPosterShare", REQUEST.replace('0', '1')).code);
    JsPromise opening = host.call(module, "openReferralPosterShare", REQUEST);
    chooser();
    // A second open while the chooser shows is refused and leaves the first open waiting.
    assertEquals("REFERRAL_POSTER_SHARE_FAILED", call("openReferralPosterShare", REQUEST).code);
    assertTrue(poster(REQUEST).exists());
    call("cancelReferralPosterShare", REQUEST);
    assertEquals("cancelled", opening.await().value);
    assertFalse(poster(REQUEST).exists());
    // Preparing again under a cancelled request id fails, so each request id can be used only
    // once.
    assertEquals("REFERRAL_POSTER_PREPARE_FAILED", call("prepareReferralPosterShare", poster, CODE, REQUEST).code);
  }
}
