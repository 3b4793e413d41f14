/*
 * Registers the linguistic inference module and LabResourceUsageModule with React Native, and adds
 * no view managers.
 */
package com.pritador

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class LinguisticInferencePackage : ReactPackage {
  /**
   * New module instances are built for each React application context passed in.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(
      LinguisticInferenceModule(context),
      LabResourceUsageModule(context)
    )

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
