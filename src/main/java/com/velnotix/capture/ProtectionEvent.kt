/*
 * Direct event telling JavaScript whether a boundary view is protected, under the name the view
 * manager registers. Coalescing is off, so no true or false report is merged away.
 */
package com.velnotix.capture

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class ProtectionEvent(surfaceId: Int, viewId: Int, private val isProtected: Boolean) :
  Event<ProtectionEvent>(surfaceId, viewId) {
  override fun getEventName(): String = "topProtectionChange"
  override fun getEventData(): WritableMap = Arguments.createMap().apply {
    putBoolean("protected", isProtected)
  }

  override fun canCoalesce(): Boolean = false
}
