/*
 * Each call to createNativeModules builds a fresh recovery module bound to the context it is
 * given, so separate React contexts never share one module instance.
 */
package com.velnotix.registration

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the registration recovery module. It provides no view managers.
 */
class PdzRegistrationRecoveryPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(PdzRegistrationRecoveryModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
