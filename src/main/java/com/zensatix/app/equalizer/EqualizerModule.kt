/*
 * Exposes the settings of the shared ZensatixEqualizer object to JavaScript through promise-based
 * bridge methods. getInfo reports the band count, the gain and preamp ranges and the center
 * frequencies. The setters write straight into ZensatixEqualizer's state, and each resolves with a
 * boolean that callers must check. release only switches the equalizer off and leaves any band
 * gains and preamp already set.
 */
package com.zensatix.app.equalizer

import com.norrivo.kotlinaudio.dsp.ZensatixEqualizer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

/**
 * Bridge for the in-app equalizer backed by ZensatixEqualizer. Failures resolve
 * (getInfo with {supported:false}, the setters with false) instead of
 * rejecting into the UI.
 */
class EqualizerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "EqualizerModule"

  @ReactMethod
  fun getInfo(promise: Promise) {
    try {
      val freqs = Arguments.createArray()
      // centerFreqs keeps the order of FREQUENCIES.
      ZensatixEqualizer.FREQUENCIES.forEach { freqs.pushInt(it) }
      promise.resolve(
        Arguments.createMap().apply {
          putBoolean("supported", true)
          putInt("numberOfBands", ZensatixEqualizer.BAND_COUNT)
          putDouble("minDb", ZensatixEqualizer.MIN_DB)
          putDouble("maxDb", ZensatixEqualizer.MAX_DB)
          putDouble("preampMinDb", ZensatixEqualizer.PREAMP_MIN_DB)
          putDouble("preampMaxDb", ZensatixEqualizer.PREAMP_MAX_DB)
          putArray("centerFreqs", freqs)
        },
      )
    } catch (e: Throwable) {
      // Any failure, including reading the constants, yields a map whose only key is
      // supported:false.
      promise.resolve(Arguments.createMap().apply { putBoolean("supported", false) })
    }
  }

  @ReactMethod
  fun setEnabled(enabled: Boolean, promise: Promise) {
    try {
      ZensatixEqualizer.enabled = enabled
      promise.resolve(true)
    } catch (e: Throwable) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun setPreamp(db: Double, promise: Promise) {
    try {
      ZensatixEqualizer.preampDb = db
      promise.resolve(true)
    } catch (e: Throwable) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun setBandLevel(band: Int, db: Double, promise: Promise) {
    try {
      // No range check is done here, so the band index and dB are passed through unchanged; if
      // ZensatixEqualizer throws on them, the promise resolves false.
      ZensatixEqualizer.setBandGainDb(band, db)
      promise.resolve(true)
    } catch (e: Throwable) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun setAllBands(levelsDb: ReadableArray, promise: Promise) {
    try {
      // The array starts at 0.0 in every slot, so shorter input leaves the remaining bands at 0 dB
      // and longer input has its extra entries dropped; for example, with BAND_COUNT 10 and six
      // levels, bands 6 to 9 are set to 0.0.
      val gains = DoubleArray(ZensatixEqualizer.BAND_COUNT)
      val n = minOf(gains.size, levelsDb.size())
      for (i in 0 until n) gains[i] = levelsDb.getDouble(i)
      ZensatixEqualizer.setAllGainsDb(gains)
      promise.resolve(true)
    } catch (e: Throwable) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun release(promise: Promise) {
    // Disables the equalizer on teardown.
    try {
      ZensatixEqualizer.enabled = false
      promise.resolve(true)
    } catch (e: Throwable) {
      promise.resolve(false)
    }
  }
}
