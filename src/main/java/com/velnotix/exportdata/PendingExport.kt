/*
 * Holds one CSV save in progress: its scope, promise and buffer, plus flags read and set across
 * threads.
 */
package com.velnotix.exportdata

import com.facebook.react.bridge.Promise
import java.util.concurrent.atomic.AtomicBoolean

internal class PendingExport(
    val scope: String,
    @Volatile var bytes: ByteArray?,
    val promise: Promise
) {
    val cancelled = AtomicBoolean(false)
    val writing = AtomicBoolean(false)
    /**
     * Lets only the first of finish or reject settle the promise.
     */
    val settled = AtomicBoolean(false)
}
