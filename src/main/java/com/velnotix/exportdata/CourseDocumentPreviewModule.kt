/*
 * Stages a base64-encoded PDF in a cache file, opens it with PdfRenderer and returns single pages
 * as base64 PNG images to the React Native side. Every open, page, close and lifecycle cleanup
 * step runs on one single-thread executor, so the plain map and set holding documents and pending
 * cleanups are only touched there. Each request captures the generation counter when called, and
 * pausing the host increments it and erases all documents, so work queued before a pause fails its
 * checks. Cleanups whose release fails stay queued and are retried before each open and on close
 * and pause.
 */
package com.velnotix.exportdata

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class CourseDocumentPreviewModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context),
    LifecycleEventListener {
    /**
     * One thread serializes all access to documents and pendingCleanup, which are not thread-safe
     * collections.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Stays false until onHostResume runs, so require rejects every request made before the host
     * resumes or after it pauses.
     */
    private val foreground = AtomicBoolean(false)
    private val generation = AtomicLong(0)
    /**
     * A concurrent set because close adds to it from the calling thread; nothing removes a scope,
     * so a closed scope can never be opened again.
     */
    private val cancelled: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val documents = mutableMapOf<String, CoursePdfDocument>()
    private val pendingCleanup = linkedSetOf<CoursePdfCleanup>()
    private val cache = File(context.cacheDir, "pdz-course-preview")
    private val maximumBytes = 20 * 1024 * 1024

    init {
        executor.execute { prepareCache() }
        context.addLifecycleEventListener(this)
    }

    override fun getName() = "PdzCoursePdfPreview"

    /**
     * Accepts only a hex string in 8-4-4-4-12 groups.
     */
    private fun valid(scope: String) = scope.matches(Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"))
    /**
     * Throws IllegalStateException on any failed condition, which each caller catches and turns
     * into a rejection; a NaN or infinite expiresAt also fails.
     */
    private fun require(scope: String, epoch: Long, expiresAt: Double) { check(foreground.get() && epoch == generation.get() && scope !in cancelled && expiresAt.isFinite() && expiresAt > System.currentTimeMillis()) }
    /**
     * Keeps the entry when release fails, so a later erase can retry it; a missing scope counts as
     * erased.
     */
    private fun erase(scope: String): Boolean { val document = documents[scope] ?: return true; if (!document.cleanup.release()) return false; documents.remove(scope); return true }
    /**
     * Returns true only when every queued cleanup has been released.
     */
    private fun retryPendingCleanup(): Boolean { val iterator = pendingCleanup.iterator(); while (iterator.hasNext()) { if (iterator.next().release()) iterator.remove() }; return pendingCleanup.isEmpty() }
    private fun prepareCache(): Boolean {
        if (!retryPendingCleanup()) return false
        return try {
            if (!cache.isDirectory && !cache.mkdirs()) return false
            // Queues each regular file named lesson-*.pdf for deletion and skips other names; a
            // matching name that is not a file, or a null listing, makes the result false.
            cache.listFiles()?.all { file -> !file.name.startsWith("lesson-") || !file.name.endsWith(".pdf") || (file.isFile && run { pendingCleanup.add(CoursePdfCleanup(file)); true }) } == true && retryPendingCleanup()
        } catch (_: Exception) { false }
    }
    private fun reject(promise: Promise) = promise.reject("COURSE_PDF_UNAVAILABLE", "课件预览未完成，请重新核对授权和文件格式")

    @ReactMethod
    fun open(scope: String, encoded: String, expiresAt: Double, promise: Promise) {
        // Caps the base64 length at the encoding of maximumBytes: ((20971520 + 2) / 3) * 4 =
        // 27962028 characters.
        if (!valid(scope) || encoded.length > ((maximumBytes + 2) / 3) * 4) return reject(promise)
        val epoch = generation.get()
        executor.execute {
            var succeeded = false
            var bytes: ByteArray? = null
            var file: File? = null
            var descriptor: ParcelFileDescriptor? = null
            var renderer: PdfRenderer? = null
            try {
                require(scope, epoch, expiresAt)
                // Only one document may be open at a time, and any leftover cleanup must succeed
                // first.
                check(documents.isEmpty() && documents[scope] == null && prepareCache())
                bytes = Base64.decode(encoded, Base64.NO_WRAP)
                // Requires the PDF header bytes before anything is written to disk.
                check(bytes.size in 5..maximumBytes && String(bytes.copyOfRange(0, 5), Charsets.US_ASCII) == "%PDF-")
                check(cache.isDirectory || cache.mkdirs())
                file = File.createTempFile("lesson-", ".pdf", cache)
                check(file.canonicalFile.parentFile == cache.canonicalFile)
                FileOutputStream(file).use { it.write(bytes) }
                // The checks are repeated after each slow step, so a pause, close or expiry that
                // happens meanwhile aborts the open.
                require(scope, epoch, expiresAt)
                descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                renderer = PdfRenderer(descriptor)
                val pageCount = renderer.pageCount
                check(pageCount in 1..256)
                require(scope, epoch, expiresAt)
                // The stored cleanup owns the renderer, the descriptor and the file together.
                val cleanup = CoursePdfCleanup(file, renderer::close, descriptor::close)
                documents[scope] = CoursePdfDocument(renderer, expiresAt, cleanup)
                succeeded = true
                promise.resolve(Arguments.createMap().apply { putInt("pageCount", pageCount) })
            } catch (_: Exception) {
                reject(promise)
            } finally {
                bytes?.fill(0)
                // On failure, the file is queued along with whichever of the renderer and
                // descriptor were opened.
                if (!succeeded && file != null) { pendingCleanup += CoursePdfCleanup(file, renderer?.let { r -> { r.close() } }, descriptor?.let { d -> { d.close() } }); retryPendingCleanup() }
            }
        }
    }

    @ReactMethod
    fun page(scope: String, index: Double, promise: Promise) {
        // A fractional index such as 1.5 is rejected before any work is queued.
        if (!valid(scope) || !index.isFinite() || index % 1.0 != 0.0) return reject(promise)
        val epoch = generation.get()
        executor.execute {
            var bytes: ByteArray? = null
            var bitmap: Bitmap? = null
            try {
                val document = checkNotNull(documents[scope]) { "Unavailable" }
                require(scope, epoch, document.expiresAt)
                check(index >= 0 && index < document.renderer.pageCount)
                val page = document.renderer.openPage(index.toInt())
                page.use {
                    check(it.width > 0 && it.height > 0)
                    // Fits the page within 1080 by 1536 pixels at no more than 2x; a 540 by 720
                    // page gets scale 2 and renders at 1080 by 1440.
                    val scale = minOf(2.0, 1080.0 / it.width, 1536.0 / it.height).toFloat()
                    val width = maxOf(1, (it.width * scale).toInt()); val height = maxOf(1, (it.height * scale).toInt())
                    // The white fill gives transparent page areas a white background.
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); bitmap!!.eraseColor(Color.WHITE)
                    it.render(bitmap!!, null, Matrix().apply { setScale(scale, scale) }, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    require(scope, epoch, document.expiresAt)
                    bytes = ByteArrayOutputStream().use { image -> check(bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, image)); image.toByteArray() }
                    check(bytes.size <= 8 * 1024 * 1024); require(scope, epoch, document.expiresAt)
                    promise.resolve(Arguments.createMap().apply { putInt("page", index.toInt()); putInt("width", width); putInt("height", height); putString("image", Base64.encodeToString(bytes, Base64.NO_WRAP)) })
                }
            } catch (_: Exception) {
                // Any failure also discards the document, so the caller must open it again.
                erase(scope)
                reject(promise)
            } finally {
                bytes?.fill(0)
                bitmap?.recycle()
            }
        }
    }


    @ReactMethod
    fun close(scope: String, promise: Promise) {
        if (!valid(scope)) return reject(promise)
        // The scope is marked on the calling thread, so tasks already queued for it fail require
        // before the erase runs.
        cancelled.add(scope)
        executor.execute { if (erase(scope) && retryPendingCleanup()) promise.resolve(true) else promise.reject("COURSE_PDF_CLEANUP", "课件缓存清理未确认") }
    }

    override fun onHostResume() { foreground.set(true) }
    /**
     * The generation is incremented before the erase is queued, so tasks captured under the old
     * epoch are rejected.
     */
    override fun onHostPause() { foreground.set(false); generation.incrementAndGet(); executor.execute { for (scope in documents.keys.toList()) erase(scope); retryPendingCleanup() } }
    override fun onHostDestroy() = onHostPause()
    /**
     * shutdown still runs the erase task queued by onHostPause before the executor stops.
     */
    override fun invalidate() { onHostPause(); context.removeLifecycleEventListener(this); executor.shutdown(); super.invalidate() }
}
