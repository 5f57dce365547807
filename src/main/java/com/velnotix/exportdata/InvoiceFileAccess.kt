/*
 * Lets a React Native caller save a PDF or OFD invoice to a document the user creates through the
 * system picker, and optionally open it. select starts ACTION_CREATE_DOCUMENT, and the activity
 * listener maps the chosen URI to a random handle. stage decodes and checks the Base64 payload on
 * one background thread, writes it, and reads it back to compare SHA-256. commit marks a verified
 * file ready and may launch a viewer. cancel and dispose delete a scope's documents, sparing ready
 * ones when keepCompleted is set.
 */
package com.velnotix.exportdata

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipInputStream

internal class InvoiceFileAccess(private val context: ReactApplicationContext) {
  private val requestCode = 38642
  private val maximumBytes = 20 * 1024 * 1024
  /**
   * Holds the single picker request in flight; select claims it with compareAndSet, so a second
   * request is refused until the slot is cleared.
   */
  private val selection = AtomicReference<InvoiceSelection?>(null)
  /**
   * Handles issued by the listener map to their documents; entries leave only when kept after
   * commit or when deletion is confirmed.
   */
  private val destinations = ConcurrentHashMap<String, InvoiceDestination>()
  private val executor = Executors.newSingleThreadExecutor()

  private val listener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, request: Int, result: Int, data: Intent?) {
      // getAndSet clears the slot, so each result is consumed at most once.
      if (request != requestCode) return
      val task = selection.getAndSet(null) ?: return
      val uri = data?.data
      // A document is kept only for an OK result with a content URI on an uncancelled request.
      // Otherwise a document the picker already created is deleted. Only a failed deletion
      // rejects; a confirmed deletion or no URI resolves as cancelled.
      if (result == Activity.RESULT_OK && uri != null && uri.scheme == "content" && !task.cancelled.get()) {
        val handle = UUID.randomUUID().toString()
        destinations[handle] = InvoiceDestination(task.scope, task.format, uri)
        settle(task, handle)
      } else if (uri != null && uri.scheme == "content" && !erase(uri)) {
        if (task.settled.compareAndSet(false, true)) {
          task.promise.reject("INVOICE_CLEANUP", "原票清理未确认，请检查所选保存位置")
        }
      } else {
        settle(task, null)
      }
    }
  }

  init { context.addActivityEventListener(listener) }

  private fun valid(value: String) =
      Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}").matches(value)
  private fun mime(format: String) = if (format == "pdf") "application/pdf" else "application/ofd"

  private fun settle(task: InvoiceSelection, handle: String?) {
    // The first path to settle wins; later calls leave the promise untouched.
    if (!task.settled.compareAndSet(false, true)) return
    task.promise.resolve(Arguments.createMap().apply {
      putString("status", if (handle == null) "cancelled" else "selected")
      handle?.let { putString("handle", it) }
    })
  }

  fun select(scope: String, invoiceId: String, format: String, promise: Promise) {
    if (!valid(scope) || !valid(invoiceId) || format !in listOf("pdf", "ofd")) {
      promise.reject("INVOICE_INPUT", "无法建立原票保存操作"); return
    }
    val task = InvoiceSelection(scope, format, promise)
    if (!selection.compareAndSet(null, task)) {
      promise.reject("INVOICE_BUSY", "请先关闭当前文件选择窗口"); return
    }
    UiThreadUtil.runOnUiThread {
      val activity = context.currentActivity
      // Clearing the slot only if it still holds this task leaves any other request in place.
      if (activity == null || task.cancelled.get()) {
        selection.compareAndSet(task, null); settle(task, null); return@runOnUiThread
      }
      try {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
          addCategory(Intent.CATEGORY_OPENABLE)
          type = mime(format)
          putExtra(Intent.EXTRA_TITLE, "pdz-invoice-$invoiceId.$format")
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        activity.startActivityForResult(intent, requestCode)
      } catch (_: Exception) {
        selection.compareAndSet(task, null); settle(task, null)
      }
    }
  }

  private fun bytes(encoded: String, format: String): ByteArray {
    // Rejects before decoding when the text is longer than the Base64 form of the limit:
    // ((20971520 + 2) / 3) * 4 = 27962028 characters.
    if (encoded.length > ((maximumBytes + 2) / 3) * 4) throw IllegalArgumentException()
    val data = Base64.decode(encoded, Base64.NO_WRAP)
    try {
      if (data.size !in 5..maximumBytes) throw IllegalArgumentException()
      if (format == "pdf") {
        if (!data.copyOfRange(0, 5).contentEquals("%PDF-".toByteArray(Charsets.US_ASCII))) {
          throw IllegalArgumentException()
        }
        return data
      }
      val buffer = ByteArray(8192)
      var entries = 0
      var expanded = 0
      var hasOfd = false
      // An OFD payload must be a ZIP, and each entry is fully read so its real uncompressed size
      // counts toward the cap.
      ZipInputStream(ByteArrayInputStream(data)).use { archive ->
        var entry = archive.nextEntry
        while (entry != null) {
          if (++entries > 512) throw IllegalArgumentException()
          val name = entry.name
          // Absolute paths, backslashes or any ".." segment, such as a/../b, reject the whole
          // payload.
          if (name.startsWith("/") || name.contains("\\") || name.split("/").contains("..")) {
            throw IllegalArgumentException()
          }
          var size = 0
          while (true) {
            val read = archive.read(buffer)
            if (read < 0) break
            size += read
            expanded += read
            // Caps the total uncompressed size of the archive.
            if (expanded > 64 * 1024 * 1024) throw IllegalArgumentException()
          }
          // Only a root-level OFD.xml with content makes the archive acceptable.
          if (entry.name == "OFD.xml" && size > 0) hasOfd = true
          archive.closeEntry()
          entry = archive.nextEntry
        }
      }
      buffer.fill(0)
      if (!hasOfd) throw IllegalArgumentException()
      return data
    } catch (error: Exception) {
      data.fill(0); throw error
    }
  }

  fun stage(scope: String, handle: String, format: String, encoded: String, promise: Promise) {
    val destination = destinations[handle]
    // Scope and format must match, and the destination must be neither cancelled nor written.
    // writing is claimed atomically so two stage calls cannot both proceed.
    if (destination == null || destination.scope != scope || destination.format != format || destination.cancelled.get() || destination.written || !destination.writing.compareAndSet(false, true)) {
      promise.reject("INVOICE_SCOPE", "原票保存操作已变化"); return
    }
    try {
      executor.execute {
        var data: ByteArray? = null
        try {
          data = bytes(encoded, format)
          if (destination.cancelled.get()) throw InterruptedException()
          // Mode "wt" truncates, so no older bytes remain past the payload; chunks of 64 KiB are
          // written with a cancel check before each.
          context.contentResolver.openOutputStream(destination.uri, "wt")?.use { output ->
            var offset = 0
            while (offset < data!!.size) {
              if (destination.cancelled.get()) throw InterruptedException()
              val size = minOf(64 * 1024, data!!.size - offset)
              output.write(data, offset, size); offset += size
            }
            output.flush()
          } ?: throw IllegalStateException()
          // Reading back more bytes than were written fails early, and both length and SHA-256
          // must match the payload.
          val digest = MessageDigest.getInstance("SHA-256")
          var read = 0
          context.contentResolver.openInputStream(destination.uri)?.use { input ->
            val buffer = ByteArray(8192)
            while (true) {
              if (destination.cancelled.get()) throw InterruptedException()
              val count = input.read(buffer); if (count < 0) break
              read += count; if (read > data!!.size) throw IllegalStateException()
              digest.update(buffer, 0, count)
            }
            buffer.fill(0)
          } ?: throw IllegalStateException()
          if (read != data!!.size || !digest.digest().contentEquals(
                  MessageDigest.getInstance("SHA-256").digest(data))) {
            throw IllegalStateException()
          }
          if (destination.cancelled.get()) throw IllegalStateException()
          destination.written = true
          destination.writing.set(false)
          promise.resolve(true)
        } catch (_: Exception) {
          // The entry is dropped only when deletion is confirmed, so a later cancel can retry an
          // unconfirmed one.
          destination.cancelled.set(true)
          if (erase(destination.uri)) {
            destinations.remove(handle, destination)
            promise.reject("INVOICE_WRITE", "原票保存未完成，已清理未完成文件")
          } else {
            promise.reject("INVOICE_CLEANUP", "原票清理未确认，请检查所选保存位置")
          }
        } finally {
          data?.fill(0)
          destination.writing.set(false)
          if (destination.cancelled.get()) erase(destination.uri)
        }
      }
    } catch (_: Exception) {
      destination.cancelled.set(true)
      destination.writing.set(false)
      erase(destination.uri); promise.reject("INVOICE_WRITE", "原票保存未完成")
    }
  }

  fun commit(scope: String, handle: String, open: Boolean, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      val destination = destinations[handle]
      if (destination == null || destination.scope != scope || destination.cancelled.get() || !destination.written || destination.writing.get()) {
        promise.reject("INVOICE_SCOPE", "原票保存结果尚未确认"); return@runOnUiThread
      }
      // Marks the file as kept, so cancel with keepCompleted spares it.
      destination.ready = true
      if (!open) { promise.resolve("saved"); return@runOnUiThread }
      try {
        val activity = context.currentActivity ?: throw ActivityNotFoundException()
        val intent = Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(destination.uri, mime(destination.format))
          clipData = ClipData.newRawUri("电子原票", destination.uri)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(intent)
        promise.resolve("saved_viewer_requested")
      } catch (_: ActivityNotFoundException) {
        promise.resolve("saved_no_viewer")
      } catch (_: Exception) {
        promise.resolve("saved_no_viewer")
      }
    }
  }

  fun cancel(scope: String, keepCompleted: Boolean): Boolean {
    // A pending picker request is only flagged, and the listener then deletes whatever document it
    // returns.
    selection.get()?.takeIf { it.scope == scope }?.cancelled?.set(true)
    var erased = true
    for ((handle, destination) in destinations.entries.filter { it.value.scope == scope }) {
      if (keepCompleted && destination.ready && !destination.cancelled.get()) {
        destinations.remove(handle, destination); continue
      }
      destination.cancelled.set(true); if (!erase(destination.uri)) erased = false
      else destinations.remove(handle, destination)
    }
    // False when any deletion was unconfirmed; those entries stay in the map.
    return erased
  }

  /**
   * Returns deleteDocument's result, counting any exception as a failed deletion.
   */
  private fun erase(uri: Uri) = try {
    DocumentsContract.deleteDocument(context.contentResolver, uri)
  } catch (_: Exception) {
    false
  }

  fun dispose() {
    // Cancels the pending pick's scope and every scope with destinations, keeping committed files.
    selection.get()?.scope?.let { cancel(it, true) }
    destinations.values.map { it.scope }.distinct().forEach { cancel(it, true) }
    context.removeActivityEventListener(listener)
    executor.shutdownNow()
  }
}
