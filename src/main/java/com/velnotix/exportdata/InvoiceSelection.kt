/*
 * Carries one picker request's scope, format and promise, plus cancel and settle flags.
 */
package com.velnotix.exportdata

import com.facebook.react.bridge.Promise
import java.util.concurrent.atomic.AtomicBoolean

internal class InvoiceSelection(
  val scope: String,
  val format: String,
  val promise: Promise
) {
  val cancelled = AtomicBoolean(false)
  val settled = AtomicBoolean(false)
}
