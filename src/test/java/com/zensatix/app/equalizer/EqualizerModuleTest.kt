/*
 * Checks the EqualizerModule's React methods against the shared ZensatixEqualizer state they
 * write. It then plays a tone file through the CrossfadeDeck and measures the RMS the AudioTrack
 * receives, to show the settings reach playback. Teardown flattens the bands, zeroes the preamp
 * and releases both modules, since the equalizer state outlives each test.
 */
package com.zensatix.app.equalizer

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.norrivo.kotlinaudio.dsp.ZensatixEqualizer
import com.zensatix.app.Host
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EqualizerModuleTest {
  @get:Rule val tmp = TemporaryFolder()
  private val host by lazy { Host() }

  @After
  fun resetEqualizer() {
    // An empty array sets every band to 0 dB, as missing entries do below.
    host.call("EqualizerModule", "setAllBands", JavaOnlyArray())
    host.call("EqualizerModule", "setPreamp", 0.0)
    host.call("EqualizerModule", "release")
    host.call("CrossfadeDeck", "release")
  }

  @Test
  fun getInfoDescribesTheTenBands() {
    val info = host.call("EqualizerModule", "getInfo").value as ReadableMap
    assertTrue(info.getBoolean("supported"))
    assertEquals(10, info.getInt("numberOfBands"))
    assertEquals(-15.0, info.getDouble("minDb"), 0.0)
    assertEquals(20.0, info.getDouble("preampMaxDb"), 0.0)
    assertEquals("[32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000]", info.getArray("centerFreqs").toString())
  }

  @Test
  fun settingsReachTheEqualizerWithItsRules() {
    assertEquals(true, host.call("EqualizerModule", "setEnabled", true).value)
    assertTrue(ZensatixEqualizer.enabled)
    // 50 dB is clamped to the 20 dB preamp maximum that getInfo reports.
    host.call("EqualizerModule", "setPreamp", 50.0)
    assertEquals(20.0, ZensatixEqualizer.preampDb, 0.0)
    // -40 dB is clamped to the -15 dB band minimum.
    host.call("EqualizerModule", "setBandLevel", 3, -40.0)
    host.call("EqualizerModule", "setBandLevel", 4, 6.5)
    // An out-of-range band is ignored, and the call still succeeds.
    assertEquals(true, host.call("EqualizerModule", "setBandLevel", 10, 5.0).value)
    assertEquals(true, host.call("EqualizerModule", "setBandLevel", -1, 5.0).value)
    assertArrayEquals(doubleArrayOf(0.0, 0.0, 0.0, -15.0, 6.5, 0.0, 0.0, 0.0, 0.0, 0.0), ZensatixEqualizer.gainsSnapshot(), 0.0)
    // Missing entries go back to 0 dB; extras are ignored.
    host.call("EqualizerModule", "setAllBands", JavaOnlyArray(mutableListOf(1, 2.5, 99)))
    // 99 lands on 15.0, so band gains top out at +15 dB.
    assertArrayEquals(doubleArrayOf(1.0, 2.5, 15.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0), ZensatixEqualizer.gainsSnapshot(), 0.0)
    host.call("EqualizerModule", "setAllBands", JavaOnlyArray(MutableList(12) { -3 }))
    assertArrayEquals(DoubleArray(10) { -3.0 }, ZensatixEqualizer.gainsSnapshot(), 0.0)
    assertEquals(true, host.call("EqualizerModule", "release").value)
    assertFalse(ZensatixEqualizer.enabled)
  }

  private fun playedRms(wav: File): Double {
    // Clears the RMS collected so far, so only this playback counts.
    host.takeRms()
    assertEquals(true, host.call("CrossfadeDeck", "prepare", "file://$wav", null).value)
    host.call("CrossfadeDeck", "setVolume", 1.0)
    assertEquals(true, host.call("CrossfadeDeck", "play").value)
    host.run(500)
    host.call("CrossfadeDeck", "stop")
    return host.takeRms()
  }

  @Test
  fun equalizerChangesWhatTheDeckPlays() {
    val wav = Host.writeWav(tmp.newFile("tone.wav"), 0.5)
    host.call("EqualizerModule", "setAllBands", JavaOnlyArray(MutableList(10) { -15 }))
    // Disabled, the speaker gets the input as it is: a 0.5 sine has an RMS of 0.3535.
    assertEquals(0.3535, playedRms(wav), 0.001)
    host.call("EqualizerModule", "setEnabled", true)
    // Below 0.1 means more than 10.97 dB under the unprocessed 0.3535, since 20·log10(0.1/0.3535)
    // ≈ -10.97.
    assertTrue(playedRms(wav) < 0.1)
    host.call("EqualizerModule", "setAllBands", JavaOnlyArray(MutableList(10) { 6 }))
    host.call("EqualizerModule", "setPreamp", -12.0)
    // Bands at +6 dB with a -12 dB preamp must land between 0.2 and 0.3, about 4.9 to 1.4 dB below
    // the unprocessed level.
    assertTrue(playedRms(wav) in 0.2..0.3)
  }
}
