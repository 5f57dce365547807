/*
 * Exposes CourseCaptureView to React under the name PdzCourseCaptureBoundary and maps the native
 * topProtectionChange event to the onProtectionChange prop.
 */
package com.velnotix.capture

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager

class CourseCaptureViewManager : ViewGroupManager<CourseCaptureView>() {
  override fun getName(): String = "PdzCourseCaptureBoundary"
  override fun createViewInstance(context: ThemedReactContext): CourseCaptureView =
    CourseCaptureView(context)

  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
    mutableMapOf(
      "topProtectionChange" to mapOf("registrationName" to "onProtectionChange"),
    )
}
