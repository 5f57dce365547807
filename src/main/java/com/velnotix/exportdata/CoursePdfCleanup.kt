package com.velnotix.exportdata

import java.io.File

/**
 * Non-throwing cleanup of the renderer, the descriptor and the source file.
 */
class CoursePdfCleanup(
    private val file: File,
    private var releaseRenderer: (() -> Unit)? = null,
    private var releaseDescriptor: (() -> Unit)? = null,
) {
    fun release(): Boolean {
        // Releasing the renderer also covers the descriptor.
        releaseRenderer?.let { release ->
            try {
                release()
            } catch (_: Exception) {
                // A failed release keeps its callback, so a later call retries it; callbacks
                // cleared after success never run twice.
                return false
            }
            releaseRenderer = null
            releaseDescriptor = null
        }
        releaseDescriptor?.let { release ->
            try {
                release()
            } catch (_: Exception) {
                return false
            }
            releaseDescriptor = null
        }
        return try {
            // An already missing file counts as successfully removed.
            !file.exists() || file.delete()
        } catch (_: Exception) {
            false
        }
    }
}
