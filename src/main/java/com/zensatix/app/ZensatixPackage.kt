/*
 * Gives the React Native host one new instance each of the equalizer, media volume and crossfade
 * deck modules, all on the context the host passes in.
 */
package com.zensatix.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.zensatix.app.crossfade.CrossfadeDeckModule
import com.zensatix.app.equalizer.EqualizerModule
import com.zensatix.app.mediavolume.MediaVolumeModule

/**
 * Registers the app's native modules with the React Native host.
 */
class ZensatixPackage : ReactPackage {
  /**
   * The test Host indexes this list by getName(), so the modules' names must stay distinct.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      EqualizerModule(reactContext),
      MediaVolumeModule(reactContext),
      CrossfadeDeckModule(reactContext),
    )
}
