/*
 * Supplies eight audio, playback and platform native modules to React Native, each built on the
 * given context; the package adds no view managers.
 */
package com.pritador

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Exposes the audio, playback and platform modules, so registering this package makes them all
 * available.
 */
class AppModulesPackage : ReactPackage {
  /**
   * Every call makes a new instance of each module, all sharing the one context.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(
      LinguisticAudioModule(context),
      LinguisticPcmAudioModule(context),
      StreamingTtsAudioModule(context),
      StartRecordingCuePlayerModule(context),
      NavigationBarModule(context),
      LocaleTextInputModule(context),
      AppReviewModule(context),
      ManagedAppConfigModule(context)
    )

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
