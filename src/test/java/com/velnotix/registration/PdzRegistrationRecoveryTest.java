/*
 * Tests PdzRegistrationRecovery through the host, with the AndroidKeyStore provider installed
 * first and file operations under the ShadowFileOs shadow. Each test uses one owner, made of an
 * API base URL, an environment and an account. Registration builds activity-scoped keys, originals
 * and reservations that must agree field for field. Records live in the no-backup files folder,
 * one file per key named by its SHA-256 plus a suffix. Results come back as JSON strings whose
 * phase names the retention or deletion state, and the refusals in these tests reject with the
 * single UNAVAILABLE code.
 */
package com.velnotix.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.velnotix.device.AndroidKeyStoreProvider;
import com.velnotix.device.ShadowFileOs;
import com.velnotix.host.JsPromise;
import com.velnotix.host.ReactHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileOs.class)
public class PdzRegistrationRecoveryTest {
  private static final String UNAVAILABLE = "PDZ_REGISTRATION_STORAGE_UNAVAILABLE";
  private static final String API = "https://api.example.org";
  /**
   * Shared by every Registration in a test, so they all belong to one owner and count toward its
   * reservation limit.
   */
  private final String account = UUID.randomUUID().toString();
  private final String community = UUID.randomUUID().toString();
  private ReactHost host;
  private NativeModule module;

  @Before
  public void start() {
    // The provider is installed before the host builds the module.
    AndroidKeyStoreProvider.install();
    host = new ReactHost();
    module = host.modules(new PdzRegistrationRecoveryPackage()).get("PdzRegistrationRecovery");
  }

  /**
   * Returns the settled promise whether it resolved or rejected.
   */
  private JsPromise call(String method, Object... arguments) throws Exception {
    return host.call(module, method, arguments).await();
  }

  private Object value(String method, Object... arguments) throws Exception {
    JsPromise promise = call(method, arguments);
    // Fails with the rejection message when the call rejected, so callers only ever see resolved
    // values.
    assertNull(promise.message, promise.code);
    return promise.value;
  }

  /**
   * Results are JSON text, and only the phase field is compared.
   */
  private String phase(String method, Object... arguments) throws Exception {
    return new JSONObject((String) value(method, arguments)).getString("phase");
  }

  private static String hex(String value) {
    StringBuilder out = new StringBuilder();
    // Each UTF-16 char becomes four lowercase hex digits, so "ab" gives 00610062.
    for (char character : value.toCharArray()) out.append(String.format("%04x", (int) character));
    return out.toString();
  }

  private static String sha256(String value) throws Exception {
    // The result is the lowercase hex of the UTF-8 digest, 64 characters long.
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8)));
  }

  private static String quote(String value) {
    // Backslashes are doubled before quotes are escaped; otherwise the backslash added before each
    // quote would be doubled too.
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private String owner() {
    return "{\"apiBaseUrl\":" + quote(API) + ",\"environment\":\"production\",\"accountId\":"
        + quote(account) + "}";
  }

  /** One activity registration of this owner: its scope, key, original and reservation. */
  private final class Registration {
    final String activity = UUID.randomUUID().toString();
    final String ticket = UUID.randomUUID().toString();
    /**
     * req- followed by the UUID's 32 hex digits without dashes.
     */
    final String requestKey = "req-" + UUID.randomUUID().toString().replace("-", "");
    /**
     * The owner JSON is extended with communityId and activityId by rewriting its closing brace.
     */
    final String scope = owner().replace("}", ",\"communityId\":" + quote(community)
        + ",\"activityId\":" + quote(activity) + "}");
    /**
     * Joins the prefix, the hex-encoded API URL and environment, the account, the community and
     * the activity with dots, matching the fields of scope.
     */
    final String key = "activity-registration.original.v1." + hex(API) + "." + hex("production")
        + "." + account + "." + community + "." + activity;
    final String body = "{\"ticketTypeId\":" + quote(ticket)
        + ",\"attendeeName\":\"李 雷\",\"attendeePhone\":\"13800138000\",\"freeOnly\":true}";
    /**
     * The body is embedded as a JSON string, not an object, so its quotes appear escaped inside
     * original.
     */
    final String original = "{\"version\":1,\"scope\":" + scope + ",\"requestKey\":" + quote(requestKey)
        + ",\"ticketId\":" + quote(ticket) + ",\"amountMinor\":0,\"body\":" + quote(body) + "}";

    /**
     * The fingerprint is the SHA-256 of body, and originalBytes is the UTF-8 length of original,
     * so the later commit must supply exactly that text.
     */
    String reservation() throws Exception {
      return new JSONObject().put("scope", new JSONObject(scope)).put("requestKey", requestKey)
          .put("ticketId", ticket).put("amountMinor", 0).put("fingerprint", sha256(body))
          .put("originalBytes", original.getBytes(StandardCharsets.UTF_8).length).toString();
    }

    void retain() throws Exception {
      // Reserves first, then commits the same reservation with the original it describes.
      assertEquals("reserved", phase("reserveRegistrationOriginal", reservation()));
      assertEquals(true, value("commitReservedRegistrationOriginal", scope, reservation(), original));
    }
  }

  /**
   * Builds the path of one key's file: its SHA-256 hex plus a suffix such as .record, .pending or
   * .blocked, inside the versioned recovery folder of the no-backup files directory.
   */
  private File slot(String key, String suffix) throws Exception {
    return new File(host.getNoBackupFilesDir(), "pdz-registration-recovery-v1/" + sha256(key) + suffix);
  }

  @Test
  public void originalsAreWrittenOnceAndReadBack() throws Exception {
    Registration registration = new Registration();
    String key = registration.key;
    // A null expected value creates the record, and repeating the call with the stored value as
    // expected succeeds.
    assertEquals(true, value("commitOriginalIfUnchanged", key, null, registration.original));
    assertEquals(true, value("commitOriginalIfUnchanged", key, registration.original, registration.original));
    assertEquals(registration.original, value("readOriginal", key));
    // Dropping the key's first character yields a key the module refuses to read.
    assertEquals(UNAVAILABLE, call("readOriginal", key.substring(1)).code);
  }

  @Test
  public void courseNotesAreCreatedReplacedAndCleared() throws Exception {
    // Course note keys follow the same hex-encoded pattern under their own prefix and end in a
    // random segment.
    String key = "pdz.course-note.input.v1." + hex(API) + "." + hex("production") + "." + account
        + "." + community + "." + UUID.randomUUID();
    assertEquals(true, value("commitCourseNoteIfUnchanged", key, null, "第一稿"));
    assertEquals("第一稿", value("readCourseNote", key));
    assertEquals(true, value("commitCourseNoteIfUnchanged", key, "第一稿", "second draft"));
    assertEquals("second draft", value("readCourseNote", key));
    // A null new value clears the note. A stale expected value then returns false without writing
    // anything.
    assertEquals(true, value("commitCourseNoteIfUnchanged", key, "second draft", null));
    assertNull(value("readCourseNote", key));
    assertEquals(false, value("commitCourseNoteIfUnchanged", key, "第一稿", "stale"));
    assertNull(value("readCourseNote", key));
  }

  @Test
  public void retentionKeepsTheOriginalThenRedactsItsBody() throws Exception {
    Registration registration = new Registration();
    assertEquals("absent", phase("readRegistrationRetention", registration.scope));
    registration.retain();
    assertEquals("body_present", phase("readRegistrationRetention", registration.scope));
    assertEquals(registration.original, value("readOriginal", registration.key));

    String registrationId = UUID.randomUUID().toString();
    String completed = new JSONObject().put("requestKey", registration.requestKey)
        .put("registrationId", registrationId).put("ticketId", registration.ticket).put("amountMinor", 0)
        .put("registrationStatus", "confirmed").put("completedAt", "2026-12-16T08:30:00.000Z")
        .put("source", "request-and-registration").toString();
    // Redaction takes the body fingerprint and the completion record, and it moves the retention
    // to readonly.
    assertEquals("readonly", phase("redactCompletedRegistration", registration.scope,
        sha256(registration.body), completed));
    JSONObject receipt = new JSONObject((String) value("readOriginal", registration.key));
    assertEquals(2, receipt.getInt("version"));
    assertFalse(receipt.has("body"));
    assertEquals(registrationId, receipt.getString("registrationId"));
    assertEquals(sha256(registration.body), receipt.getString("fingerprint"));
  }

  @Test
  public void aFreeOriginalSavedEarlierIsAdopted() throws Exception {
    Registration registration = new Registration();
    // The original is committed without any reservation, yet the retention read reports it as
    // body_present with the body's fingerprint.
    assertEquals(true, value("commitOriginalIfUnchanged", registration.key, null, registration.original));
    JSONObject state = new JSONObject((String) value("readRegistrationRetention", registration.scope));
    assertEquals("body_present", state.getString("phase"));
    assertEquals(sha256(registration.body), state.getJSONObject("original").getString("fingerprint"));
  }

  @Test
  public void aConfirmedDeletionScrubsTheOwnersEntries() throws Exception {
    Registration registration = new Registration();
    registration.retain();
    String attempt = UUID.randomUUID().toString();
    assertEquals("absent", phase("readRegistrationDeletion", owner()));
    assertEquals("requested", phase("reserveRegistrationDeletion", owner(), attempt));
    // While a deletion is requested, new reservations for the owner are refused.
    assertEquals(UNAVAILABLE, call("reserveRegistrationOriginal", new Registration().reservation()).code);
    String receipt = "{\"requestId\":\"del-2026-0001\",\"status\":\"completed\","
        + "\"completedAt\":\"2026-12-16T09:00:00Z\"}";
    assertEquals("confirmed", phase("confirmRegistrationDeletion", owner(), attempt, receipt));
    assertEquals("confirmed", phase("readRegistrationDeletion", owner()));

    // Resuming retention for the account processes the one tracked record and still reports more
    // pending.
    JSONObject batch = new JSONObject((String) value("resumeRegistrationRetention",
        "{\"kind\":\"account\",\"accountId\":\"" + account + "\"}"));
    assertEquals(1, batch.getInt("processed"));
    assertTrue(batch.getBoolean("pending"));
    assertEquals("tracked-registration-only", batch.getString("coverage"));
    assertEquals("readonly", phase("readRegistrationRetention", registration.scope));
    JSONObject scrubbed = new JSONObject((String) value("readOriginal", registration.key));
    assertTrue(scrubbed.getBoolean("accountDeleted"));
    assertFalse(scrubbed.has("body"));
    // Reservations stay refused after the deletion is confirmed.
    assertEquals(UNAVAILABLE, call("reserveRegistrationOriginal", new Registration().reservation()).code);
  }

  @Test
  public void constantsGiveTheStorageVersions() {
    var constants = ((com.facebook.react.bridge.BaseJavaModule) module).getConstants();
    // Each storage version is reported as the integer 1.
    assertEquals(1, constants.get("originalRequestStorageVersion"));
    assertEquals(1, constants.get("courseNoteStorageVersion"));
    assertEquals(1, constants.get("registrationRetentionStorageVersion"));
  }

  @Test
  public void interruptedOrMovedRecordsAreRefused() throws Exception {
    Registration pending = new Registration();
    Registration blocked = new Registration();
    Registration moved = new Registration();
    assertEquals(true, value("commitOriginalIfUnchanged", pending.key, null, pending.original));
    // A .pending or .blocked file beside a record makes that record unreadable.
    assertTrue(slot(pending.key, ".pending").createNewFile());
    assertEquals(UNAVAILABLE, call("readOriginal", pending.key).code);
    assertEquals(true, value("commitOriginalIfUnchanged", blocked.key, null, blocked.original));
    assertTrue(slot(blocked.key, ".blocked").createNewFile());
    assertEquals(UNAVAILABLE, call("readOriginal", blocked.key).code);

    // A record copied into another key's slot is refused, so each record is bound to the key it
    // was written under.
    Files.copy(slot(blocked.key, ".record").toPath(), slot(moved.key, ".record").toPath());
    assertEquals(UNAVAILABLE, call("readOriginal", moved.key).code);
  }

  @Test
  public void malformedOriginalsAndReservationsAreRefusedBeforeAnyWrite() throws Exception {
    Registration registration = new Registration();
    JSONObject extra = new JSONObject(registration.reservation()).put("note", "x");
    JSONObject fractional = new JSONObject(registration.reservation()).put("amountMinor", 0.5);
    JSONObject paid = new JSONObject(registration.reservation()).put("amountMinor", 100);
    // An extra field, a fractional amount and a non-zero amount are each refused, and the
    // retention stays absent, so nothing was written.
    for (JSONObject reservation : new JSONObject[] {extra, fractional, paid})
      assertEquals(UNAVAILABLE, call("reserveRegistrationOriginal", reservation.toString()).code);
    assertEquals("absent", phase("readRegistrationRetention", registration.scope));

    assertEquals("reserved", phase("reserveRegistrationOriginal", registration.reservation()));
    // The replace targets the escaped form because body sits inside original as a JSON string, and
    // freeOnly becomes the string "true".
    String stringTrue = registration.original.replace("\\\"freeOnly\\\":true", "\\\"freeOnly\\\":\\\"true\\\"");
    assertEquals(UNAVAILABLE, call("commitReservedRegistrationOriginal", registration.scope,
        registration.reservation(), stringTrue).code);
    // The refused commit leaves the reservation in place.
    assertEquals("reserved", phase("readRegistrationRetention", registration.scope));
  }

  @Test
  public void anOwnerHoldsAtMostEightUnsettledReservations() throws Exception {
    // Eight reservations under one owner succeed, and the ninth is refused.
    for (int index = 0; index < 8; index++)
      assertEquals("reserved", phase("reserveRegistrationOriginal", new Registration().reservation()));
    assertEquals(UNAVAILABLE, call("reserveRegistrationOriginal", new Registration().reservation()).code);
  }
}
