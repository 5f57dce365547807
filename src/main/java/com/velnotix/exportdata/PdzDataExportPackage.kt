/*
 * Registers PdzDataExportModule and CourseDocumentPreviewModule with React Native; this package
 * supplies no view managers, so createViewManagers returns an empty list.
 */
package com.velnotix.exportdata

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class PdzDataExportPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(
      PdzDataExportModule(context),
      CourseDocumentPreviewModule(context),
    )

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
