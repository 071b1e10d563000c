/*
 * Checks how MediaVolumeModule reads and writes the music stream volume through Robolectric's
 * AudioManager, whose music stream the tests expect to top out at 15. Each call resolves a state
 * map holding the normalized volume, the raw current, max and min levels, and whether volume is
 * fixed.
 */
package com.zensatix.app.mediavolume

import android.media.AudioManager
import com.facebook.react.bridge.ReadableMap
import com.zensatix.app.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

@RunWith(RobolectricTestRunner::class)
class MediaVolumeModuleTest {
  private val host by lazy { Host() }
  private val audio by lazy { host.app.getSystemService(AudioManager::class.java)!! }

  private fun state(method: String, vararg args: Any?) =
    host.call("MediaVolumeModule", method, *args).value as ReadableMap

  @Implements(AudioManager::class)
  class FixedVolumeAudioManager : ShadowAudioManager() {
    @Implementation protected fun isVolumeFixed() = true
  }

  @Test
  fun readsTheNormalizedState() {
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
    val state = state("getVolumeState")
    // 6 of 15 normalizes to 6/15 = 0.4.
    assertEquals(0.4, state.getDouble("volume"), 1e-9)
    assertEquals(6, state.getInt("currentVolume"))
    assertEquals(15, state.getInt("maxVolume"))
    assertEquals(false, state.getBoolean("fixed"))
  }

  @Test
  fun writeRoundsAndClamps() {
    // 0.5 of 15 is 7.5, which rounds to 8.
    assertEquals(8, state("setNormalizedVolume", 0.5).getInt("currentVolume"))
    assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    // 1.7 is clamped to full volume, 1.0.
    assertEquals(1.0, state("setNormalizedVolume", 1.7).getDouble("volume"), 0.0)
    shadowOf(audio).setStreamMinVolume(2)
    val lowest = state("setNormalizedVolume", -0.5)
    // -0.5 clamps up to the raised floor of 2, not to 0.
    assertEquals(2, lowest.getInt("currentVolume"))
    assertEquals(2, lowest.getInt("minVolume"))
  }

  @Test
  @Config(shadows = [FixedVolumeAudioManager::class])
  fun fixedVolumeSkipsTheWriteButReturnsTheState() {
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
    val state = state("setNormalizedVolume", 1.0)
    // The stream stays at 3 although 1.0 asked for 15.
    assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    assertEquals(3, state.getInt("currentVolume"))
    assertTrue(state.getBoolean("fixed"))
  }
}
