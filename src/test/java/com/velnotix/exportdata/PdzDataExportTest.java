/*
 * Tests PdzDataExport against the DocumentStore content provider, with answer playing the system
 * save dialog. A CSV save opens a create-document dialog and resolves as saved or cancelled. A
 * saved CSV returns a handle that shareSaved offers through a chooser. Invoices go through
 * selectInvoice, then stageInvoice, then commitInvoice or cancelInvoice, and staging writes and
 * checks the bytes in the chosen document. Every call carries a scope, and a saved CSV handle is
 * shared only under its own scope and only while it is the latest save. Calls return pending
 * promises that settle once the dialog is answered.
 */
package com.velnotix.exportdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.velnotix.device.DocumentStore;
import com.velnotix.host.JsPromise;
import com.velnotix.host.ReactHost;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PdzDataExportTest {
  /**
   * The leading byte-order mark is required: the same text without it is refused as
   * EXPORT_INVALID.
   */
  private static final String CSV = "\uFEFF姓名,电话\n李雷,13800138000\n";
  /**
   * A file name in the form the module accepts; a plain members.csv is refused.
   */
  private static final String NAME = "pdz-members-2026-01-31.csv";
  private final String scope = UUID.randomUUID().toString();
  private ReactHost host;
  private NativeModule module;

  @Before
  public void start() {
    // The provider must exist under its authority before any document URI is created or read.
    Robolectric.buildContentProvider(DocumentStore.class).create(DocumentStore.AUTHORITY);
    host = new ReactHost();
    module = host.modules(new PdzDataExportPackage()).get("PdzDataExport");
  }

  private ShadowActivity activity() {
    // Idling lets queued startActivity calls reach the shadow before they are inspected.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(host.activity.get());
  }

  /** Plays the system's save dialog: checks the request, then answers with a new document or dismisses it. */
  private Uri answer(boolean chosen, String type, String title) throws Exception {
    ShadowActivity.IntentForResult dialog = activity().getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
    assertEquals(type, dialog.intent.getType());
    assertEquals(title, dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
    Uri uri = DocumentStore.create(host, title);
    if (chosen) host.result(dialog.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
    else host.result(dialog.requestCode, Activity.RESULT_CANCELED, null);
    return uri;
  }

  private byte[] document(Uri uri) throws Exception {
    return Files.readAllBytes(DocumentStore.file(host, uri).toPath());
  }

  private ReadableMap saveCsv(String scope) throws Exception {
    // The promise stays pending until answer delivers the dialog result.
    JsPromise saving = host.call(module, "saveCsv", scope, NAME, CSV);
    Uri uri = answer(true, "text/csv", NAME);
    assertNull(saving.await().code);
    ReadableMap result = (ReadableMap) saving.value;
    assertEquals("saved", result.getString("status"));
    // The document must hold exactly the CSV's UTF-8 bytes, byte-order mark included.
    assertArrayEquals(CSV.getBytes(StandardCharsets.UTF_8), document(uri));
    return result;
  }

  @Test
  public void saveCsvWritesTheChosenDocument() throws Exception {
    saveCsv(scope);

    JsPromise dismissed = host.call(module, "saveCsv", scope, NAME, CSV);
    activity();
    // With the first dialog still open, a second save is refused at once.
    assertEquals("EXPORT_BUSY", host.call(module, "saveCsv", scope, NAME, CSV).await().code);
    answer(false, "text/csv", NAME);
    // A dismissed dialog resolves with the status cancelled instead of rejecting.
    assertEquals("cancelled", ((ReadableMap) dismissed.await().value).getString("status"));

    assertEquals("EXPORT_INVALID", host.call(module, "saveCsv", scope, "members.csv", CSV).await().code);
    assertEquals("EXPORT_INVALID", host.call(module, "saveCsv", scope, NAME, CSV.substring(1)).await().code);
  }

  @Test
  public void shareSavedOffersTheSavedDocument() throws Exception {
    String old = saveCsv(scope).getString("handle");
    String handle = saveCsv(scope).getString("handle");
    JsPromise shared = host.call(module, "shareSaved", scope, handle).await();
    assertNull(shared.code);
    Intent chooser = activity().getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/csv", send.getType());
    assertEquals(DocumentStore.AUTHORITY, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getAuthority());
    // The chooser wraps a SEND of the DocumentStore URI with a read grant, so the target app can
    // open the document.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    String other = UUID.randomUUID().toString();
    assertEquals("EXPORT_SCOPE_CHANGED", host.call(module, "shareSaved", other, handle).await().code);
    // The second save replaced the first handle, so the older handle is refused just like a
    // foreign scope.
    assertEquals("EXPORT_SCOPE_CHANGED", host.call(module, "shareSaved", scope, old).await().code);
  }

  @Test
  public void cancelDropsTheOpenSaveAndTheScopesHandles() throws Exception {
    String handle = saveCsv(scope).getString("handle");
    JsPromise saving = host.call(module, "saveCsv", scope, NAME, CSV);
    activity();
    // Cancelling while the dialog is open still lets the dialog finish, and its answer then counts
    // as cancelled.
    host.call(module, "cancel", scope);
    Uri uri = answer(true, "text/csv", NAME);
    assertEquals("cancelled", ((ReadableMap) saving.await().value).getString("status"));
    // The writer deletes the chosen document just after it answers.
    for (int wait = 0; wait < 500 && DocumentStore.file(host, uri).exists(); wait++) Thread.sleep(10);
    assertFalse(DocumentStore.file(host, uri).exists());
    // cancel also dropped the handle saved before it.
    assertEquals("EXPORT_SCOPE_CHANGED", host.call(module, "shareSaved", scope, handle).await().code);
  }

  @Test
  public void tooLargeInUtf8IsRefused() throws Exception {
    // The text is 3,500,001 chars but 10,500,003 bytes in UTF-8 (three per 汉 plus three for the
    // mark), and the module refuses it.
    String csv = "\uFEFF" + "汉".repeat(3_500_000);
    assertEquals("EXPORT_TOO_LARGE", host.call(module, "saveCsv", scope, NAME, csv).await().code);
  }

  private static final byte[] PDF = "%PDF-1.7\n1 0 obj\n<<>>\nendobj\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

  /**
   * Arguments alternate between entry name and UTF-8 content, so their number must be even.
   */
  private static byte[] zip(String... entries) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream archive = new ZipOutputStream(bytes)) {
      for (int index = 0; index < entries.length; index += 2) {
        archive.putNextEntry(new ZipEntry(entries[index]));
        archive.write(entries[index + 1].getBytes(StandardCharsets.UTF_8));
        archive.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  private static String base64(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  /** selectInvoice answered with a new document: {handle, uri}. */
  private Object[] select(String scope, String format) throws Exception {
    // The invoice id is a UUID, and the dialog must show a MIME type and a
    // pdz-invoice-<id>.<format> title built from that id and the format.
    String invoice = UUID.randomUUID().toString();
    JsPromise selecting = host.call(module, "selectInvoice", scope, invoice, format);
    Uri uri = answer(true, format.equals("pdf") ? "application/pdf" : "application/ofd",
        "pdz-invoice-" + invoice + "." + format);
    ReadableMap result = (ReadableMap) selecting.await().value;
    assertEquals("selected", result.getString("status"));
    return new Object[] {result.getString("handle"), uri};
  }

  @Test
  public void invoicesAreSavedVerifiedCommittedAndOpened() throws Exception {
    Object[] pdf = select(scope, "pdf");
    assertEquals(true, host.call(module, "stageInvoice", scope, pdf[0], "pdf", base64(PDF)).await().value);
    // Staging has already written the bytes into the chosen document before any commit.
    assertArrayEquals(PDF, document((Uri) pdf[1]));
    assertEquals("saved", host.call(module, "commitInvoice", scope, pdf[0], false).await().value);

    // Only activities that can take the intent start; the save dialog is the test's.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // With no app able to view the document, opening is skipped and reported as saved_no_viewer;
    // the same handle can be committed again.
    assertEquals("saved_no_viewer", host.call(module, "commitInvoice", scope, pdf[0], true).await().value);
    ResolveInfo viewer = new ResolveInfo();
    viewer.activityInfo = new ActivityInfo();
    viewer.activityInfo.packageName = "com.example.viewer";
    viewer.activityInfo.name = "com.example.viewer.View";
    // Registering a viewer for exactly this URI and type makes the VIEW intent resolvable.
    shadowOf(host.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_VIEW).setDataAndType((Uri) pdf[1], "application/pdf"), viewer);
    assertEquals("saved_viewer_requested", host.call(module, "commitInvoice", scope, pdf[0], true).await().value);
    Intent view = activity().getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    // Turns the check back off so later save dialogs can start.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

    // A minimal OFD archive with OFD.xml at its root.
    byte[] ofdBytes = zip("OFD.xml", "<ofd:OFD/>", "Doc_0/Document.xml", "<ofd:Document/>");
    Object[] ofd = select(scope, "ofd");
    assertEquals(true, host.call(module, "stageInvoice", scope, ofd[0], "ofd", base64(ofdBytes)).await().value);
    assertArrayEquals(ofdBytes, document((Uri) ofd[1]));

    Object[] broken = select(scope, "pdf");
    // Without the leading % the bytes fail the PDF check, and the chosen document is deleted.
    JsPromise refused = host.call(module, "stageInvoice", scope, broken[0], "pdf", base64("PDF-1.7".getBytes())).await();
    assertEquals("INVOICE_WRITE", refused.code);
    assertFalse(DocumentStore.file(host, (Uri) broken[1]).exists());

    // This cancel erases the staged but uncommitted OFD and keeps the committed PDF.
    assertEquals(true, host.call(module, "cancelInvoice", scope, true).await().value);
    assertTrue(DocumentStore.file(host, (Uri) pdf[1]).exists());
    assertFalse(DocumentStore.file(host, (Uri) ofd[1]).exists());

    String id = UUID.randomUUID().toString();
    // Each of these inputs is refused as INVOICE_INPUT: a scope that is not a UUID, an invoice id
    // that is not a UUID, and a format other than pdf or ofd.
    assertEquals("INVOICE_INPUT", host.call(module, "selectInvoice", "scope", id, "pdf").await().code);
    assertEquals("INVOICE_INPUT", host.call(module, "selectInvoice", scope, "42", "pdf").await().code);
    assertEquals("INVOICE_INPUT", host.call(module, "selectInvoice", scope, id, "xml").await().code);
  }

  @Test
  public void ofdArchivesNeedARootOfdXmlAndNoEscapingEntries() throws Exception {
    // These are refused in turn: an archive with no OFD.xml at all, an empty root OFD.xml, OFD.xml
    // only inside a subfolder, and an entry whose path climbs out with ../. The document of each
    // refused archive is deleted.
    byte[][] refused = {
      zip("Doc_0/Document.xml", "<ofd:Document/>"),
      zip("OFD.xml", ""),
      zip("Doc_0/OFD.xml", "<ofd:OFD/>"),
      zip("OFD.xml", "<ofd:OFD/>", "../evil.xml", "x"),
    };
    for (byte[] archive : refused) {
      Object[] ofd = select(scope, "ofd");
      assertEquals("INVOICE_WRITE", host.call(module, "stageInvoice", scope, ofd[0], "ofd", base64(archive)).await().code);
      assertFalse(DocumentStore.file(host, (Uri) ofd[1]).exists());
    }
  }

  @Test
  public void stagingIsTiedToItsScopeAndEndsAtCommit() throws Exception {
    Object[] pdf = select(scope, "pdf");
    String other = UUID.randomUUID().toString();
    // Staging under another scope, committing before staging and staging after a commit all reject
    // with INVOICE_SCOPE.
    assertEquals("INVOICE_SCOPE", host.call(module, "stageInvoice", other, pdf[0], "pdf", base64(PDF)).await().code);
    assertEquals("INVOICE_SCOPE", host.call(module, "commitInvoice", scope, pdf[0], false).await().code);
    assertEquals(true, host.call(module, "stageInvoice", scope, pdf[0], "pdf", base64(PDF)).await().value);
    assertEquals("saved", host.call(module, "commitInvoice", scope, pdf[0], false).await().value);
    assertEquals("INVOICE_SCOPE", host.call(module, "stageInvoice", scope, pdf[0], "pdf", base64(PDF)).await().code);
    // The refused restage leaves the committed bytes in place.
    assertNotEquals(0, document((Uri) pdf[1]).length);

    // A reload keeps a committed invoice and erases one that was only staged.
    Object[] staged = select(scope, "pdf");
    assertEquals(true, host.call(module, "stageInvoice", scope, staged[0], "pdf", base64(PDF)).await().value);
    module.invalidate();
    assertTrue(DocumentStore.file(host, (Uri) pdf[1]).exists());
    assertFalse(DocumentStore.file(host, (Uri) staged[1]).exists());
  }
}
