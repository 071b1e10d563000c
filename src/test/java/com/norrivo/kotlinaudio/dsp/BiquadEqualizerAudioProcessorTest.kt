/*
 * Runs one equalizer audio processor the way ExoPlayer does: it configures a 44.1 kHz stereo
 * format, flushes, queues a little-endian buffer and reads the output back whole. The band gains,
 * preamp and on switch live in the shared ZensatixEqualizer object, not in the processor. So each
 * test sets them before processing, and the teardown puts them back so that one test's settings do
 * not leak into the next.
 */
package com.norrivo.kotlinaudio.dsp

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.audio.AudioProcessor.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BiquadEqualizerAudioProcessorTest {
  private val processor = BiquadEqualizerAudioProcessor()

  @After
  fun reset() {
    processor.reset()
    ZensatixEqualizer.enabled = false
    ZensatixEqualizer.preampDb = 0.0
    // Empty gains are relied on to bring every band back to 0 dB, the flat state the other tests
    // start from.
    ZensatixEqualizer.setAllGainsDb(DoubleArray(0))
  }

  private fun configure(encoding: Int) {
    processor.configure(AudioFormat(44_100, 2, encoding))
    // ExoPlayer processors take up a new format only on flush, so configure alone would leave the
    // old one in place.
    processor.flush()
  }

  private fun process(input: ByteArray): ByteArray {
    processor.queueInput(ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN))
    val out = processor.output
    return ByteArray(out.remaining()).also { out.get(it) }
  }

  /**
   * Interleaved stereo 16-bit sine of amplitude 8000, four bytes a frame; extra appends 0x55
   * bytes, so pcm16(100, 3) gives 400 bytes of whole frames plus a 3-byte partial one.
   */
  private fun pcm16(frames: Int, extra: Int = 0): ByteArray {
    val b = ByteBuffer.allocate(frames * 4 + extra).order(ByteOrder.LITTLE_ENDIAN)
    repeat(frames * 2) { b.putShort((8_000 * sin(it * 0.05)).toInt().toShort()) }
    repeat(extra) { b.put(0x55) }
    return b.array()
  }

  @Test
  fun floatPathAppliesThePreamp() {
    configure(C.ENCODING_PCM_FLOAT)
    // -6.0206 dB is 20·log10(0.5), a gain of one half.
    ZensatixEqualizer.preampDb = -6.0206
    ZensatixEqualizer.enabled = true
    val input = FloatArray(200) { (0.8 * sin(it * 0.1)).toFloat() }
    val bytes = ByteBuffer.allocate(800).order(ByteOrder.LITTLE_ENDIAN)
    input.forEach { bytes.putFloat(it) }
    val out = ByteBuffer.wrap(process(bytes.array())).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
    // Flat bands pass the signal unchanged, so only the preamp's halving shows.
    val expected = FloatArray(200) { input[it] / 2 }
    assertArrayEquals(expected, FloatArray(200).also { out.get(it) }, 1e-5f)
  }

  @Test
  fun otherEncodingsLeaveItInactive() {
    configure(C.ENCODING_PCM_24BIT)
    assertFalse(processor.isActive)
    configure(C.ENCODING_PCM_16BIT)
    assertTrue(processor.isActive)
  }

  @Test
  fun disabledPassesBytesThrough() {
    configure(C.ENCODING_PCM_16BIT)
    // Gains are set but enabled stays false from the teardown, so the output must match byte for
    // byte.
    ZensatixEqualizer.setAllGainsDb(DoubleArray(10) { 12.0 })
    val input = pcm16(100)
    assertArrayEquals(input, process(input))
  }

  @Test
  fun trailingPartialFrameIsCopied() {
    configure(C.ENCODING_PCM_16BIT)
    ZensatixEqualizer.setBandGainDb(5, 12.0)
    ZensatixEqualizer.enabled = true
    val input = pcm16(100, extra = 3)
    val out = process(input)
    assertEquals(input.size, out.size)
    assertFalse(input.copyOf(400).contentEquals(out.copyOf(400)))
    assertArrayEquals(input.copyOfRange(400, 403), out.copyOfRange(400, 403))
  }

  @Test
  fun flushClearsFilterHistory() {
    configure(C.ENCODING_PCM_16BIT)
    ZensatixEqualizer.setAllGainsDb(DoubleArray(10) { 9.0 })
    ZensatixEqualizer.enabled = true
    val input = pcm16(200)
    val first = process(input)
    // Without a flush the filters still ring with the first buffer.
    assertFalse(first.contentEquals(process(input)))
    processor.flush()
    assertArrayEquals(first, process(input))
  }
}
