/*
 * Lets React Native save a CSV export to a location the user picks in the system document picker,
 * write it off the UI thread, and share the saved document later. Invoice calls are handed
 * straight to InvoiceFileAccess. saveCsv checks the input and claims the single pending slot, then
 * launches the picker on the UI thread. The activity listener receives the picked uri and queues
 * the write on a one-thread executor. Each PendingExport is settled once, through finish or
 * reject, which also free the slot and zero the buffer. Any written document that is not handed
 * back as saved is deleted.
 */
package com.velnotix.exportdata

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

internal class PdzDataExportModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * Invoice select, stage, commit and cancel calls are passed to this object unchanged.
     */
    private val invoiceFiles = InvoiceFileAccess(context)
    /**
     * Matched in the listener so results from other activity launches are ignored.
     */
    private val requestCode = 38641
    /**
     * 10 * 1024 * 1024 = 10,485,760, the cap applied first to the string length and then to the
     * encoded byte count.
     */
    private val maximumBytes = 10 * 1024 * 1024
    /**
     * Holds at most one export between picker launch and settlement; compareAndSet in saveCsv
     * makes a second concurrent request fail with EXPORT_BUSY.
     */
    private val pending = AtomicReference<PendingExport?>(null)
    /**
     * Maps a random handle to a written document and its scope; writeDocument keeps at most one
     * entry per scope.
     */
    private val saved = ConcurrentHashMap<String, SavedExport>()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val listener = object : BaseActivityEventListener() {
        // A result that is not OK, a missing uri, or a uri whose scheme is not content settles the
        // export as cancelled rather than as an error.
        override fun onActivityResult(activity: Activity, request: Int, result: Int, data: Intent?) {
            if (request != requestCode) return
            val export = pending.get() ?: return
            val uri = data?.data
            if (result != Activity.RESULT_OK || uri == null || uri.scheme != "content") {
                finish(export, "cancelled")
                return
            }
            // Set before the write is queued so cancel stops zeroing the buffer the executor is
            // reading; the write loop watches the cancelled flag instead.
            export.writing.set(true)
            try {
                // Throws once the executor is shut down; the picker has already created the
                // document, so it is deleted and the promise rejected.
                executor.execute { writeDocument(export, uri) }
            } catch (_: Exception) {
                eraseDocument(uri)
                reject(export)
            }
        }
    }

    init {
        context.addActivityEventListener(listener)
    }

    override fun getName(): String = "PdzDataExport"

    @ReactMethod
    fun selectInvoice(scope: String, invoiceId: String, format: String, promise: Promise) {
        invoiceFiles.select(scope, invoiceId, format, promise)
    }

    @ReactMethod
    fun stageInvoice(scope: String, handle: String, format: String, encoded: String, promise: Promise) {
        invoiceFiles.stage(scope, handle, format, encoded, promise)
    }

    @ReactMethod
    fun commitInvoice(scope: String, handle: String, open: Boolean, promise: Promise) {
        invoiceFiles.commit(scope, handle, open, promise)
    }

    @ReactMethod
    fun cancelInvoice(scope: String, keepCompleted: Boolean, promise: Promise) {
        // Resolves true only when the invoice cleanup reports success; otherwise rejects with
        // INVOICE_CLEANUP.
        if (invoiceFiles.cancel(scope, keepCompleted)) promise.resolve(true)
        else promise.reject("INVOICE_CLEANUP", "原票清理未确认，请检查所选保存位置")
    }

    @ReactMethod
    fun saveCsv(scope: String, name: String, csv: String, promise: Promise) {
        // The scope must be UUID-shaped, the name must match the pdz-members, registrations or
        // learners pattern with a four-two-two digit date and .csv, and the text must start with
        // the U+FEFF byte order mark.
        if (!validId(scope) ||
            !Regex("pdz-(members|registrations|learners)-[0-9]{4}-[0-9]{2}-[0-9]{2}\\.csv").matches(name) ||
            csv.length > maximumBytes || !csv.startsWith("\uFEFF")
        ) {
            promise.reject("EXPORT_INVALID", "无法保存这份导出资料")
            return
        }
        // Length counts UTF-16 units, so the UTF-8 size is checked again: 4,000,000 CJK characters
        // pass the length check but encode to 12,000,000 bytes and are rejected here.
        val bytes = csv.toByteArray(Charsets.UTF_8)
        if (bytes.size > maximumBytes) {
            bytes.fill(0)
            promise.reject("EXPORT_TOO_LARGE", "资料较多，请使用网页版导出")
            return
        }
        val export = PendingExport(scope, bytes, promise)
        // Succeeds only when no export is pending; finish or reject frees the slot again.
        if (!pending.compareAndSet(null, export)) {
            bytes.fill(0)
            promise.reject("EXPORT_BUSY", "请先关闭当前保存窗口")
            return
        }

        UiThreadUtil.runOnUiThread {
            // cancel may have run between claiming the slot and this UI-thread callback.
            if (export.cancelled.get()) return@runOnUiThread finish(export, "cancelled")
            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                reject(export)
                return@runOnUiThread
            }
            try {
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "text/csv"
                    putExtra(Intent.EXTRA_TITLE, name)
                    addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                }
                // The outcome arrives in the listener's onActivityResult, not here.
                activity.startActivityForResult(intent, requestCode)
            } catch (_: Exception) {
                reject(export)
            }
        }
    }

    /**
     * Runs on the executor thread and checks for cancellation before, during and after the write,
     * settling the export exactly through finish or reject.
     */
    private fun writeDocument(task: PendingExport, uri: Uri) {
        // Unless the document was handed back as saved, it is deleted on the way out.
        var published = false
        try {
            val bytes = task.bytes
            if (task.cancelled.get() || bytes == null) {
                finish(task, "cancelled")
                return
            }
            // Mode "wt" truncates existing content; a null stream becomes an exception so the
            // catch rejects.
            reactApplicationContext.contentResolver.openOutputStream(uri, "wt")?.use { output ->
                var offset = 0
                while (offset < bytes.size) {
                    if (task.cancelled.get()) throw InterruptedException()
                    // Writing in 64 KiB chunks lets cancellation be noticed between them: 150,000
                    // bytes go out as 65,536, 65,536 and 18,928.
                    val size = minOf(64 * 1024, bytes.size - offset)
                    output.write(bytes, offset, size)
                    offset += size
                }
                output.flush()
            } ?: throw IllegalStateException("Output unavailable")
            if (task.cancelled.get()) {
                finish(task, "cancelled")
                return
            }
            val handle = UUID.randomUUID().toString()
            // Drops any earlier saved document of this scope so the scope keeps a single shareable
            // handle.
            saved.entries.removeIf { it.value.scope == task.scope }
            saved[handle] = SavedExport(task.scope, uri)
            // cancel may have cleared this scope's entries just before the new one was put, so the
            // entry is withdrawn and the finally block erases the document.
            if (task.cancelled.get()) {
                saved.remove(handle)
                finish(task, "cancelled")
                return
            }
            published = true
            finish(task, "saved", handle)
        } catch (_: Exception) {
            // The InterruptedException from the write loop is reported as cancelled; any other
            // failure rejects with EXPORT_SAVE_FAILED.
            if (task.cancelled.get()) finish(task, "cancelled") else reject(task)
        } finally {
            // Runs on every exit, so only the document returned with a handle survives.
            if (!published) eraseDocument(uri)
        }
    }

    @ReactMethod
    fun shareSaved(scope: String, handle: String, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            val export = saved[handle]
            val activity = reactApplicationContext.currentActivity
            // Both ids must be UUID-shaped and the handle must belong to the given scope;
            // otherwise the call rejects with EXPORT_SCOPE_CHANGED.
            if (!validId(scope) || !validId(handle) || export == null ||
                export.scope != scope || activity == null
            ) {
                promise.reject("EXPORT_SCOPE_CHANGED", "分享文件已失效，请重新导出")
                return@runOnUiThread
            }
            try {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, export.uri)
                    // The uri is also set as ClipData so the read grant flag reaches the receiving
                    // app.
                    clipData = ClipData.newRawUri("导出资料", export.uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.startActivity(Intent.createChooser(send, "分享导出文件"))
                // Resolves once the chooser starts; what the user then does is not reported.
                promise.resolve(null)
            } catch (_: Exception) {
                promise.reject("EXPORT_SHARE_FAILED", "无法打开文件分享，请从所选保存位置查看文件")
            }
        }
    }

    @ReactMethod
    fun cancel(scope: String) {
        // Only a pending export of the same scope is flagged, and its buffer is wiped at once
        // unless the executor is already writing from it.
        pending.get()?.let { export ->
            if (export.scope == scope) {
                export.cancelled.set(true)
                if (!export.writing.get()) {
                    export.bytes?.fill(0)
                    export.bytes = null
                }
            }
        }
        // Saved handles for the scope stop working for shareSaved; the documents themselves stay
        // where the user saved them.
        saved.entries.removeIf { it.value.scope == scope }
    }

    /**
     * Frees the slot only if it still holds this task, wipes the buffer, then resolves once with
     * the status and an optional handle; later calls on the same task only wipe.
     */
    private fun finish(task: PendingExport, status: String, handle: String? = null) {
        pending.compareAndSet(task, null)
        task.bytes?.fill(0)
        task.bytes = null
        if (!task.settled.compareAndSet(false, true)) return
        val result = Arguments.createMap().apply {
            putString("status", status)
            handle?.let { putString("handle", it) }
        }
        task.promise.resolve(result)
    }

    /**
     * Does the same clean-up as finish, but the first settlement rejects with EXPORT_SAVE_FAILED.
     */
    private fun reject(task: PendingExport) {
        pending.compareAndSet(task, null)
        task.bytes?.fill(0)
        task.bytes = null
        if (task.settled.compareAndSet(false, true)) {
            task.promise.reject("EXPORT_SAVE_FAILED", "保存结果尚未确认，请检查所选位置，不会自动重试")
        }
    }

    /**
     * Delete failures are swallowed, so a document may remain when the provider refuses deletion.
     */
    private fun eraseDocument(uri: Uri) {
        try {
            DocumentsContract.deleteDocument(reactApplicationContext.contentResolver, uri)
        } catch (_: Exception) {
        }
    }

    // Accepts UUID-formatted identifiers only.
    private fun validId(value: String): Boolean =
        Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}").matches(value)

    /**
     * On bridge shutdown, invoice state is disposed, a pending export is cancelled and wiped, and
     * saved handles are dropped. The executor is stopped with shutdownNow and the listener
     * removed.
     */
    override fun invalidate() {
        invoiceFiles.dispose()
        pending.get()?.let { export ->
            cancel(export.scope)
            export.bytes?.fill(0)
            export.bytes = null
        }
        saved.clear()
        executor.shutdownNow()
        reactApplicationContext.removeActivityEventListener(listener)
        super.invalidate()
    }
}
