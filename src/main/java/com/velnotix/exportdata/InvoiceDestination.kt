/*
 * Holds an export target's scope, format and uri, plus status flags and gates that several threads
 * may read or flip.
 */
package com.velnotix.exportdata

import android.net.Uri
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Export destination with ready/written flags and cancellation/writing gates.
 */
internal class InvoiceDestination(
    val scope: String,
    val format: String,
    val uri: Uri,
) {
    /**
     * Volatile, so a write on one thread is seen by readers on other threads.
     */
    @Volatile var ready = false
    @Volatile var written = false
    /**
     * AtomicBoolean, so compareAndSet lets only one caller move it from false to true.
     */
    val cancelled = AtomicBoolean(false)
    val writing = AtomicBoolean(false)
}
