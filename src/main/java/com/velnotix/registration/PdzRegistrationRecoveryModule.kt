/*
 * Exposes registration originals, course notes, retention state and deletion state to React
 * Native, backed by two on-device stores that share one filesystem recipe but use separate
 * directories and keystore aliases. Each bridge method hands its work to run, which executes it on
 * one worker thread and resolves the promise with the result or rejects it with a single generic
 * code. The parsing helpers throw on any unexpected shape, and run turns that throw into the same
 * rejection. After invalidate, no new work is accepted and already queued work rejects instead of
 * running.
 */
package com.velnotix.registration

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.system.Os
import android.system.OsConstants
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlin.math.abs
import org.json.JSONObject

internal class PdzRegistrationRecoveryModule(
  context: ReactApplicationContext
) : ReactContextBaseJavaModule(context) {
  /**
   * Cleared only by invalidate. It is checked both when a call is submitted and when it starts
   * running, so a task queued before invalidate still rejects.
   */
  private val active = AtomicBoolean(true)
  /**
   * One core and one maximum thread means store operations run one at a time in submission order.
   * With 16 calls already waiting, a further call makes execute throw, and that call is rejected
   * by run's outer catch.
   */
  private val executor = ThreadPoolExecutor(
    1,
    1,
    30,
    TimeUnit.SECONDS,
    ArrayBlockingQueue(16)
  )
  /**
   * Built lazily, so the directory and key are first touched inside a worker task. The key lambda
   * passes the store's create flag to key with the default alias. Os.rename is handed over as the
   * store's rename step and signals failure by throwing.
   */
  private val store by lazy {
    RegistrationRecoveryStore(
      File(context.noBackupFilesDir, "pdz-registration-recovery-v1"),
      { key(it) },
      { syncDirectory(it) },
      { source, destination -> Os.rename(source.absolutePath, destination.absolutePath) }
    )
  }
  /**
   * Same construction as store, but with its own directory and key alias, so course notes and
   * registration originals never share a key.
   */
  private val noteStore by lazy {
    RegistrationRecoveryStore(
      File(reactApplicationContext.noBackupFilesDir, "pdz-course-note-recovery-v1"),
      { key(it, "pdz.course-note.journal.v1") },
      { syncDirectory(it) },
      { source, destination -> Os.rename(source.absolutePath, destination.absolutePath) }
    )
  }

  /**
   * Flushes the directory entry itself, which a rename into that directory needs in order to
   * survive a crash. A path that is missing or not a directory fails the check before any
   * descriptor is opened. The descriptor is closed even when fsync throws.
   */
  private fun syncDirectory(directory: File) {
    check(directory.exists() && directory.isDirectory)
    val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
    try {
      Os.fsync(descriptor)
    } finally {
      Os.close(descriptor)
    }
  }

  /**
   * The module name that JavaScript code uses to look up these methods.
   */
  override fun getName(): String = "PdzRegistrationRecovery"

  /**
   * Each version is fixed at 1, matching the v1 suffix on both store directories.
   */
  override fun getConstants(): MutableMap<String, Any> = mutableMapOf(
    "originalRequestStorageVersion" to 1,
    "courseNoteStorageVersion" to 1,
    "registrationRetentionStorageVersion" to 1
  )

  /**
   * Returns the AES key stored under alias. A stored secret key is returned whatever create says.
   * When no such key exists, one is generated only if create is true and the alias is completely
   * unused. Otherwise a check throws.
   */
  private fun key(
    create: Boolean,
    alias: String = "pdz.activity-registration.original.v1"
  ): SecretKey {
    val androidKeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    val entry = androidKeyStore.getEntry(alias, null)
    (entry as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
    // A new key is only generated when asked for and no entry of any kind holds the alias.
    check(create)
    check(entry == null)
    check(!androidKeyStore.containsAlias(alias))
    // The key is GCM-only with randomized encryption required, so callers cannot supply their own
    // IV when encrypting.
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build()
    )
    return generator.generateKey()
  }

  /**
   * Validation errors, store errors, an inactive module and a full queue all end here with the
   * same code and message.
   */
  private fun rejectUnavailable(promise: Promise) {
    promise.reject(
      "PDZ_REGISTRATION_STORAGE_UNAVAILABLE",
      "Registration storage unavailable"
    )
  }

  // Runs the action on the single worker thread; any failure rejects the promise uniformly.
  private inline fun run(promise: Promise, crossinline action: () -> Any?) {
    // This outer try catches a cleared active flag and an executor that refuses the task, whether
    // because it is shut down or its queue is full.
    try {
      check(active.get())
      executor.execute {
        try {
          // Checked again because invalidate may run after the task is queued but before it
          // starts.
          check(active.get())
          promise.resolve(action())
        } catch (_: Exception) {
          rejectUnavailable(promise)
        }
      }
    } catch (_: Exception) {
      rejectUnavailable(promise)
    }
  }

  @ReactMethod
  fun readOriginal(key: String, promise: Promise) {
    run(promise) { store.readOriginal(key) }
  }

  @ReactMethod
  fun commitOriginalIfUnchanged(
    key: String,
    expected: String?,
    next: String,
    promise: Promise
  ) {
    run(promise) { store.commitOriginalIfUnchanged(key, expected, next) }
  }

  @ReactMethod
  fun readCourseNote(key: String, promise: Promise) {
    run(promise) { noteStore.readCourseNote(key) }
  }

  @ReactMethod
  fun commitCourseNoteIfUnchanged(
    key: String,
    expected: String?,
    next: String?,
    promise: Promise
  ) {
    run(promise) { noteStore.commitCourseNoteIfUnchanged(key, expected, next) }
  }

  /**
   * Parses value as a JSON object. Its UTF-8 size must be at most maximum, 8,192 bytes by default,
   * and its keys must equal names exactly. For example, with names {a, b}, the input {"a":1} fails
   * because b is missing, and {"a":1,"b":2,"c":3} fails because c is extra.
   */
  private fun json(value: String, names: Set<String>, maximum: Int = 8_192): JSONObject {
    check(value.toByteArray(Charsets.UTF_8).size <= maximum)
    val result = JSONObject(value)
    check(result.keys().asSequence().toSet() == names)
    return result
  }

  /**
   * A missing name makes get throw. A value that is not a string, such as a number, fails. An
   * empty string also fails.
   */
  private fun text(value: JSONObject, name: String): String =
    (value.get(name) as? String ?: error("invalid"))
      .also { check(it.isNotEmpty()) }

  /**
   * Accepts any JSON number but requires a finite, non-negative whole value that fits in Int. NaN
   * fails every comparison and infinity fails the abs bound. For example, 3.0 returns 3, while 2.5
   * fails because toInt gives 2.
   */
  private fun integer(value: JSONObject, name: String): Int {
    val number = value.get(name) as? Number ?: error("invalid")
    val result = number.toDouble()
    check(
      abs(result) <= Double.MAX_VALUE &&
        result >= 0.0 &&
        result <= Int.MAX_VALUE.toDouble() &&
        result == result.toInt().toDouble()
    )
    return result.toInt()
  }

  /**
   * Exactly these three keys, each holding a non-empty string.
   */
  private fun owner(value: JSONObject): RegistrationRecoveryStore.Owner {
    check(value.keys().asSequence().toSet() == setOf("apiBaseUrl", "environment", "accountId"))
    return RegistrationRecoveryStore.Owner(
      text(value, "apiBaseUrl"),
      text(value, "environment"),
      text(value, "accountId")
    )
  }

  /**
   * Unlike the owner object, the scope object is flat: all five fields sit side by side and are
   * regrouped into an Owner plus community and activity ids.
   */
  private fun scope(value: JSONObject): RegistrationRecoveryStore.Scope {
    check(
      value.keys().asSequence().toSet() ==
        setOf("apiBaseUrl", "environment", "accountId", "communityId", "activityId")
    )
    return RegistrationRecoveryStore.Scope(
      RegistrationRecoveryStore.Owner(
        text(value, "apiBaseUrl"),
        text(value, "environment"),
        text(value, "accountId")
      ),
      text(value, "communityId"),
      text(value, "activityId")
    )
  }

  /**
   * Only free reservations are accepted. amountMinor must be 0, and it is not kept in Reservation
   * because snapshot always writes it back as 0.
   */
  private fun reservation(value: JSONObject): RegistrationRecoveryStore.Reservation {
    check(
      value.keys().asSequence().toSet() ==
        setOf(
          "scope",
          "requestKey",
          "ticketId",
          "amountMinor",
          "fingerprint",
          "originalBytes"
        )
    )
    check(integer(value, "amountMinor") == 0)
    return RegistrationRecoveryStore.Reservation(
      scope(value.getJSONObject("scope")),
      text(value, "requestKey"),
      text(value, "ticketId"),
      text(value, "fingerprint"),
      integer(value, "originalBytes")
    )
  }

  /**
   * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters. Each byte, including negative
   * ones, formats as exactly two hex digits.
   */
  private fun fingerprint(value: String): String =
    MessageDigest.getInstance("SHA-256")
      .digest(value.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }

  // Validates a stored original request and rebuilds its reservation; the raw text must round-trip exactly.
  private fun original(
    raw: String
  ): Pair<RegistrationRecoveryStore.Reservation, String> {
    // The whole stored request may be at most 256 KiB in UTF-8, and the body text at most 32 ×
    // 1,024 characters.
    val outer = json(
      raw,
      setOf("version", "scope", "requestKey", "ticketId", "amountMinor", "body"),
      256 * 1_024
    )
    check(integer(outer, "version") == 1)
    check(integer(outer, "amountMinor") == 0)
    val bodyText = text(outer, "body")
    check(bodyText.length <= 32 * 1_024)
    val body = JSONObject(bodyText)
    // Body keys must come from this set. ticketTypeId, attendeeName, attendeePhone and freeOnly
    // are also required by the reads below, so only formAnswers is optional.
    check(
      body.keys().asSequence().all {
        it in setOf(
          "ticketTypeId",
          "attendeeName",
          "attendeePhone",
          "formAnswers",
          "freeOnly"
        )
      }
    )
    // The ticket type in the body must equal the outer ticketId.
    check(text(body, "ticketTypeId") == text(outer, "ticketId"))
    // freeOnly must be the JSON boolean true. A string such as "true" fails.
    check(body.get("freeOnly") == true)
    val attendeeName = text(body, "attendeeName")
    // The name must have no surrounding whitespace and be at most 80 characters. The phone must be
    // exactly 11 digits: a 1, then a digit from 3 to 9, then nine more digits.
    check(
      attendeeName == attendeeName.trim() &&
        attendeeName.length <= 80 &&
        Regex("1[3-9][0-9]{9}").matches(text(body, "attendeePhone"))
    )
    if (body.has("formAnswers")) {
      val answers = body.getJSONObject("formAnswers")
      // Every form answer must be a string. A nested object, number or boolean fails.
      check(answers.keys().asSequence().all { answers.get(it) is String })
    }
    // The fingerprint covers the body text exactly as given. originalBytes counts the entire raw
    // request.
    val reservation = RegistrationRecoveryStore.Reservation(
      scope(outer.getJSONObject("scope")),
      text(outer, "requestKey"),
      text(outer, "ticketId"),
      fingerprint(bodyText),
      raw.toByteArray(Charsets.UTF_8).size
    )
    // Rebuilding the request from the parsed parts must reproduce raw exactly, so any difference
    // in whitespace, key order or escaping rejects it.
    check(
      RegistrationRecoveryStore.originalJson(reservation, bodyText) == raw
    )
    return reservation to bodyText
  }

  /**
   * Empty ids become JSON null. The original object is left out when there is none. amountMinor is
   * always written as 0.
   */
  private fun snapshot(value: RegistrationRecoveryStore.RetentionState): String =
    JSONObject()
      .put("phase", value.phase)
      .put("registrationId", value.registrationId.ifEmpty { JSONObject.NULL })
      .put("deletionRequestId", value.deletionRequestId.ifEmpty { JSONObject.NULL })
      .apply {
        value.original?.let { original ->
          put(
            "original",
            JSONObject()
              .put(
                "scope",
                JSONObject()
                  .put("apiBaseUrl", original.scope.owner.apiBaseUrl)
                  .put("environment", original.scope.owner.environment)
                  .put("accountId", original.scope.owner.accountId)
                  .put("communityId", original.scope.communityId)
                  .put("activityId", original.scope.activityId)
              )
              .put("requestKey", original.requestKey)
              .put("ticketId", original.ticketId)
              .put("amountMinor", 0)
              .put("fingerprint", original.fingerprint)
              .put("originalBytes", original.originalBytes)
          )
        }
      }
      .toString()

  @ReactMethod
  fun readRegistrationRetention(scopeJson: String, promise: Promise) {
    run(promise) {
      val scope = scope(
        json(
          scopeJson,
          setOf("apiBaseUrl", "environment", "accountId", "communityId", "activityId")
        )
      )
      var result = store.readRegistrationRetention(scope)
      // Adoption is tried only when the retention phase is "legacy_or_blocked". Any other phase is
      // returned unchanged.
      if (result.phase == "legacy_or_blocked") {
        // A free-registration original saved before retention tracking is adopted into it.
        store.readOriginal(scope.key())?.let { raw ->
          val discovered = JSONObject(raw)
          // opt returns the parsed value, so only integer 1 and integer 0 match here. Otherwise
          // the blocked result is returned as it is, without running the strict checks.
          if (
            discovered.opt("version") == 1 &&
            discovered.opt("amountMinor") == 0
          ) {
            val legacy = original(raw)
            // A stored original whose own scope differs from the requested scope rejects rather
            // than being adopted.
            check(legacy.first.scope.key() == scope.key())
            result = store.adoptLegacyRegistration(legacy.first, raw, legacy.second)
          }
        }
      }
      snapshot(result)
    }
  }

  @ReactMethod
  fun reserveRegistrationOriginal(reservationJson: String, promise: Promise) {
    run(promise) {
      snapshot(
        store.reserveRegistrationOriginal(
          reservation(
            json(
              reservationJson,
              setOf(
                "scope",
                "requestKey",
                "ticketId",
                "amountMinor",
                "fingerprint",
                "originalBytes"
              )
            )
          )
        )
      )
    }
  }

  /**
   * Requires three views to agree before committing: the scope argument, the expected reservation
   * identity and the identity rebuilt from originalRaw. The comparison covers scope, request key,
   * ticket, fingerprint and byte count.
   */
  @ReactMethod
  fun commitReservedRegistrationOriginal(
    scopeJson: String,
    expectedIdentityJson: String,
    originalRaw: String,
    promise: Promise
  ) {
    run(promise) {
      val scope = scope(
        json(
          scopeJson,
          setOf("apiBaseUrl", "environment", "accountId", "communityId", "activityId")
        )
      )
      val expected = reservation(
        json(
          expectedIdentityJson,
          setOf(
            "scope",
            "requestKey",
            "ticketId",
            "amountMinor",
            "fingerprint",
            "originalBytes"
          )
        )
      )
      val current = original(originalRaw)
      check(
        scope.key() == expected.scope.key() &&
          expected.scope.key() == current.first.scope.key() &&
          expected.requestKey == current.first.requestKey &&
          expected.ticketId == current.first.ticketId &&
          expected.fingerprint == current.first.fingerprint &&
          expected.originalBytes == current.first.originalBytes
      )
      // The raw text and the body from original are passed together, and the raw text has already
      // been checked to round-trip exactly.
      store.commitReservedRegistrationOriginal(current.first, originalRaw, current.second)
    }
  }

  /**
   * Checks the completion receipt before redacting. It must come from the request-and-registration
   * source, be free and carry one of the eight listed statuses. The currently retained original
   * must match its ticket and the caller's expected fingerprint.
   */
  @ReactMethod
  fun redactCompletedRegistration(
    scopeJson: String,
    expectedFingerprint: String,
    completedJson: String,
    promise: Promise
  ) {
    run(promise) {
      val scope = scope(
        json(
          scopeJson,
          setOf("apiBaseUrl", "environment", "accountId", "communityId", "activityId")
        )
      )
      val completed = json(
        completedJson,
        setOf(
          "requestKey",
          "registrationId",
          "ticketId",
          "amountMinor",
          "registrationStatus",
          "completedAt",
          "source"
        )
      )
      check(
        text(completed, "source") == "request-and-registration" &&
          integer(completed, "amountMinor") == 0
      )
      check(
        text(completed, "registrationStatus") in setOf(
          "pending_payment",
          "confirmed",
          "waitlisted",
          "cancelled",
          "checked_in",
          "attended",
          "refunding",
          "refunded"
        )
      )
      RegistrationRecoveryStore.validateRetentionCompletedAt(
        text(completed, "completedAt")
      )
      // With no retained original, error throws and the promise rejects.
      val original = store.readRegistrationRetention(scope).original ?: error("invalid")
      check(
        original.ticketId == text(completed, "ticketId") &&
          original.fingerprint == expectedFingerprint
      )
      snapshot(
        store.redactCompletedRegistration(
          scope,
          expectedFingerprint,
          text(completed, "requestKey"),
          text(completed, "registrationId")
        )
      )
    }
  }

  /**
   * Returns phase, localAttemptId and requestId, with empty ids sent as JSON null.
   */
  @ReactMethod
  fun readRegistrationDeletion(ownerJson: String, promise: Promise) {
    run(promise) {
      val result = store.readRegistrationDeletion(
        owner(json(ownerJson, setOf("apiBaseUrl", "environment", "accountId")))
      )
      JSONObject()
        .put("phase", result.phase)
        .put("localAttemptId", result.localAttemptId.ifEmpty { JSONObject.NULL })
        .put("requestId", result.requestId.ifEmpty { JSONObject.NULL })
        .toString()
    }
  }

  /**
   * localAttemptId is passed through as given. Only the owner JSON is validated here.
   */
  @ReactMethod
  fun reserveRegistrationDeletion(
    ownerJson: String,
    localAttemptId: String,
    promise: Promise
  ) {
    run(promise) {
      snapshot(
        store.reserveRegistrationDeletion(
          owner(json(ownerJson, setOf("apiBaseUrl", "environment", "accountId"))),
          localAttemptId
        )
      )
    }
  }

  /**
   * Only a receipt whose status is exactly "completed" reaches the store, together with its
   * requestId and completedAt.
   */
  @ReactMethod
  fun confirmRegistrationDeletion(
    ownerJson: String,
    localAttemptId: String,
    completedReceiptJson: String,
    promise: Promise
  ) {
    run(promise) {
      val receipt = json(
        completedReceiptJson,
        setOf("requestId", "status", "completedAt")
      )
      check(text(receipt, "status") == "completed")
      snapshot(
        store.confirmRegistrationDeletion(
          owner(json(ownerJson, setOf("apiBaseUrl", "environment", "accountId"))),
          localAttemptId,
          text(receipt, "requestId"),
          text(receipt, "completedAt")
        )
      )
    }
  }

  /**
   * The identity may be at most 256 UTF-8 bytes. Kind "account" must carry exactly kind and
   * accountId. Any other kind must carry only kind and is passed on with an empty account id,
   * leaving the store to decide whether that kind is valid.
   */
  @ReactMethod
  fun resumeRegistrationRetention(identityJson: String, promise: Promise) {
    run(promise) {
      check(identityJson.toByteArray(Charsets.UTF_8).size <= 256)
      val identity = JSONObject(identityJson)
      val kind = text(identity, "kind")
      check(
        identity.keys().asSequence().toSet() ==
          if (kind == "account") setOf("kind", "accountId") else setOf("kind")
      )
      val result = store.resumeRegistrationRetention(
        kind,
        if (kind == "account") text(identity, "accountId") else ""
      )
      JSONObject()
        .put("processed", result.processed)
        .put("pending", result.pending)
        .put("coverage", result.coverage)
        .toString()
    }
  }

  /**
   * The flag is cleared before shutdown, so tasks still in the queue, which shutdown lets run,
   * fail the check in run and reject.
   */
  override fun invalidate() {
    active.set(false)
    executor.shutdown()
    super.invalidate()
  }
}
