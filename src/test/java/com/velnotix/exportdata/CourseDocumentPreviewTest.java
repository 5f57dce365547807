/*
 * Tests the PdzCoursePdfPreview module under the PdfRenderer shadows with native graphics, so
 * rendered PNGs decode to real pixels. open takes a scope, a base64 PDF and an expiry in epoch
 * milliseconds. While the document is open it keeps one lesson-*.pdf in the cache folder, and it
 * resolves with the page count. page renders one page and close ends the scope. Each refusal shown
 * here rejects with the single UNAVAILABLE code.
 */
package com.velnotix.exportdata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.velnotix.device.ShadowPdfRenderer;
import com.velnotix.host.ReactHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class CourseDocumentPreviewTest {
  private static final String UNAVAILABLE = "COURSE_PDF_UNAVAILABLE";
  // Three pages: the first declares a 612 by 792 box, the second inherits 595 by 842 from the page
  // tree, and the third declares 792 by 612.
  private static final String PDF = "%PDF-1.4\n"
      + "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
      + "2 0 obj\n<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 /MediaBox [0 0 595 842] >>\nendobj\n"
      + "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>\nendobj\n"
      + "4 0 obj\n<< /Type /Page /Parent 2 0 R >>\nendobj\n"
      + "5 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 792 612] >>\nendobj\n"
      + "trailer\n<< /Root 1 0 R >>\n%%EOF\n";
  private final String scope = UUID.randomUUID().toString();
  private ReactHost host;
  private NativeModule module;

  @Before
  public void start() {
    host = new ReactHost();
    module = host.modules(new PdzDataExportPackage()).get("PdzCoursePdfPreview");
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String base64(String text) {
    // ISO_8859_1 maps each char of the PDF text to one byte, and NO_WRAP keeps line breaks out of
    // the base64.
    return Base64.encodeToString(text.getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
  }

  private Object open(String scope, String pdf, double expiresAt) throws Exception {
    var promise = host.call(module, "open", scope, base64(pdf), expiresAt).await();
    // Resolves to the page count, or to the rejection code, so a refusal can be compared against
    // UNAVAILABLE directly.
    return promise.code != null ? promise.code : ((ReadableMap) promise.value).getInt("pageCount");
  }

  private static double inAnHour() {
    return System.currentTimeMillis() + 3_600_000.0;
  }

  private File[] lessons() {
    File[] files = new File(host.getCacheDir(), "pdz-course-preview").listFiles(
        (folder, name) -> name.startsWith("lesson-") && name.endsWith(".pdf"));
    // listFiles returns null while the folder does not exist, and that counts here as no files.
    return files == null ? new File[0] : files;
  }

  @Test
  public void openCountsThePagesAndKeepsTheFileWhileOpen() throws Exception {
    assertEquals(3, open(scope, PDF, inAnHour()));
    assertEquals(1, lessons().length);
  }

  @Test
  public void pageRendersAWhitePngScaledToTheWidth() throws Exception {
    open(scope, PDF, inAnHour());
    ReadableMap page = (ReadableMap) host.call(module, "page", scope, 0.0).await().value;
    assertEquals(0, page.getInt("page"));
    // The width is fixed at 1080 and the height keeps the page's ratio: 1080 × 792 / 612 = 1397.6,
    // reported as 1397.
    assertEquals(1080, page.getInt("width"));
    assertEquals(1397, page.getInt("height"));
    byte[] png = Base64.decode(page.getString("image"), Base64.NO_WRAP);
    Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
    assertEquals(1080, image.getWidth());
    assertEquals(1397, image.getHeight());
    assertEquals(Color.WHITE, image.getPixel(540, 700));

    ReadableMap inherited = (ReadableMap) host.call(module, "page", scope, 1.0).await().value;
    assertEquals(1080, inherited.getInt("width"));
    // The inherited 595 by 842 box gives 1080 × 842 / 595 = 1528.3, so 1528.
    assertEquals(1528, inherited.getInt("height"));

    assertEquals(UNAVAILABLE, host.call(module, "page", scope, 3.0).await().code);
    // After the out-of-range index is refused, page 0 fails too and the file is gone, so a bad
    // index ends the open document.
    assertEquals(UNAVAILABLE, host.call(module, "page", scope, 0.0).await().code);
    assertEquals(0, lessons().length);
  }

  @Test
  public void closeDeletesTheFileAndEndsTheScope() throws Exception {
    open(scope, PDF, inAnHour());
    assertEquals(true, host.call(module, "close", scope).await().value);
    assertEquals(0, lessons().length);
    // A closed scope cannot be reopened.
    assertEquals(UNAVAILABLE, open(scope, PDF, inAnHour()));
  }

  @Test
  public void refusals() throws Exception {
    assertEquals(UNAVAILABLE, open(scope, PDF.substring(1), inAnHour()));
    assertEquals(UNAVAILABLE, open("lesson-1", PDF, inAnHour()));
    assertEquals(UNAVAILABLE, open(scope, PDF, System.currentTimeMillis() - 1_000.0));
    // The earlier refusals leave no state behind, so a valid open still succeeds. A second scope
    // is then refused while this one is open.
    assertEquals(3, open(scope, PDF, inAnHour()));
    assertEquals(UNAVAILABLE, open(UUID.randomUUID().toString(), PDF, inAnHour()));

    // Pausing the host deletes the file and ends the session, and opening under a new scope is
    // still refused afterwards.
    host.pause();
    assertEquals(UNAVAILABLE, host.call(module, "page", scope, 0.0).await().code);
    assertEquals(0, lessons().length);
    assertEquals(UNAVAILABLE, open(UUID.randomUUID().toString(), PDF, inAnHour()));
  }
}
