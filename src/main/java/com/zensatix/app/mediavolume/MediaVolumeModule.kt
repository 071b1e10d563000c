/*
 * Reads and writes the Android music-stream volume for JavaScript, converting between device steps
 * and a 0..1 fraction. stateMap builds the snapshot that both bridge methods resolve with.
 * setNormalizedVolume scales the fraction to a step and writes it unless the volume is fixed. It
 * then reads the state again, so JS sees the value the system actually applied. Errors reject with
 * MEDIA_VOLUME_READ or MEDIA_VOLUME_WRITE.
 */
package com.zensatix.app.mediavolume

import android.content.Context
import android.media.AudioManager
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import kotlin.math.roundToInt

/**
 * Bridge for the hardware media-stream volume (STREAM_MUSIC), exposed to JS
 * as a normalized 0..1 value.
 */
class MediaVolumeModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private val audioManager =
    reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  override fun getName() = "MediaVolumeModule"

  private fun stateMap(): WritableMap {
    val map = Arguments.createMap()
    // coerceAtLeast(1) keeps the divisor used for "volume" from being zero.
    val max = audioManager
      .getStreamMaxVolume(AudioManager.STREAM_MUSIC)
      .coerceAtLeast(1)
    // getStreamMinVolume needs API 28; older releases are treated as having a minimum of 0.
    val min = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
    } else {
      0
    }
    val cur = audioManager
      .getStreamVolume(AudioManager.STREAM_MUSIC)
      .coerceIn(min, max)
    return map.apply {
      // The fraction is cur/max rather than measured from min, so with cur 7 and max 15 it is
      // about 0.467, and with min 1 the lowest value reported is about 0.067.
      putDouble("volume", cur.toDouble() / max.toDouble())
      putInt("currentVolume", cur)
      putInt("maxVolume", max)
      putInt("minVolume", min)
      // True when the device does not allow changing the volume.
      putBoolean("fixed", audioManager.isVolumeFixed)
    }
  }

  @ReactMethod
  fun getVolumeState(promise: Promise) {
    try {
      promise.resolve(stateMap())
    } catch (e: Throwable) {
      promise.reject("MEDIA_VOLUME_READ", e)
    }
  }

  @ReactMethod
  fun setNormalizedVolume(volume: Double, promise: Promise) {
    try {
      if (!audioManager.isVolumeFixed) {
        val max = audioManager
          .getStreamMaxVolume(AudioManager.STREAM_MUSIC)
          .coerceAtLeast(1)
        val min = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        } else {
          0
        }
        // For example, with max 15, a volume of 0.5 gives 7.5, which rounds to 8; 0.0 with min 1
        // is raised to 1. NaN passes coerceIn unchanged, roundToInt then throws, and the promise
        // rejects.
        val target = (volume.coerceIn(0.0, 1.0) * max.toDouble())
          .roundToInt()
          .coerceIn(min, max)
        // flags = 0: no system volume panel and no feedback sound.
        audioManager.setStreamVolume(
          AudioManager.STREAM_MUSIC,
          target,
          0,
        )
      }
      // Either way resolve the current volume state.
      promise.resolve(stateMap())
    } catch (e: Throwable) {
      promise.reject("MEDIA_VOLUME_WRITE", e)
    }
  }
}
