/*
 * Applies a chain of ten biquad filters to 16-bit or float PCM inside ExoPlayer's audio pipeline.
 * It takes its band gains, preamp and on/off flag from ZensatixEqualizer. onConfigure sizes the
 * per-channel filter state and registers the processor, and register calls back into recompute.
 * After that, each setter on ZensatixEqualizer pushes changes through onParamsChanged on the
 * caller's thread. queueInput copies the volatile coefficients and preamp into locals for each
 * buffer, while z1 and z2 change only in queueInput, onFlush, onConfigure and onReset.
 */
package com.norrivo.kotlinaudio.dsp

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.audio.AudioProcessor
import com.google.android.exoplayer2.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Biquad equalizer audio processor. Reads its parameters from [ZensatixEqualizer].
 */
class BiquadEqualizerAudioProcessor : BaseAudioProcessor() {

    /**
     * A sampleRate of 0 means the processor is not configured, and recompute skips building
     * coefficients until it is set.
     */
    private var sampleRate = 0
    private var channelCount = 0
    private var encoding = 0
    
    /**
     * Holds one array per band with the normalized b0, b1, b2, a1 and a2. It stays empty until
     * recompute runs with a sample rate, and queueInput passes audio through unchanged while it is
     * empty.
     */
    @Volatile private var coeffs: Array<DoubleArray> = emptyArray()
    @Volatile private var preampLinear: Double = 1.0
    @Volatile private var active: Boolean = false

    /**
     * Holds per-channel, per-band delay state for the transposed direct form II update in
     * processChannel, carried from one sample to the next.
     */
    private var z1: Array<DoubleArray> = emptyArray()
    private var z2: Array<DoubleArray> = emptyArray()

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (
            inputAudioFormat.encoding != C.ENCODING_PCM_16BIT &&
            inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT
        ) {
            return AudioProcessor.AudioFormat.NOT_SET
        }

        sampleRate = inputAudioFormat.sampleRate
        channelCount = inputAudioFormat.channelCount
        encoding = inputAudioFormat.encoding

        // New arrays also clear any state left from an earlier format.
        z1 = Array(channelCount) { DoubleArray(ZensatixEqualizer.BAND_COUNT) }
        z2 = Array(channelCount) { DoubleArray(ZensatixEqualizer.BAND_COUNT) }

        recompute()
        // Registering adds this processor to the notify set and calls onParamsChanged once more.
        ZensatixEqualizer.register(this)

        return inputAudioFormat
    }

    /** Re-reads gains from [ZensatixEqualizer] and recalculates coefficients. */
    fun onParamsChanged() {
        recompute()
    }

    /**
     * Runs under [ZensatixEqualizer]'s lock, which its setters hold while notifying, so an older
     * snapshot can't overwrite a newer one.
     */
    private fun recompute(): Unit = synchronized(ZensatixEqualizer) {
        preampLinear = dbToLinear(ZensatixEqualizer.preampDb)
        active = ZensatixEqualizer.enabled
        
        // Without a sample rate, w0 would divide by zero. The preamp and flag above are still
        // updated.
        if (sampleRate <= 0) return
        
        val gains = ZensatixEqualizer.gainsSnapshot()
        // For example, band 5 at 1000 Hz with fs 48000 gives w0 = 2π·1000/48000 ≈ 0.131.
        coeffs = Array(ZensatixEqualizer.BAND_COUNT) { i -> computeCoefficients(i, gains[i], sampleRate) }
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return

        val outputBuffer = replaceOutputBuffer(remaining)
        outputBuffer.order(ByteOrder.LITTLE_ENDIAN)

        val localCoeffs = this.coeffs
        // When the equalizer is disabled or the coefficients are not ready, the bytes are copied
        // through untouched.
        if (!active || channelCount == 0 || localCoeffs.size != ZensatixEqualizer.BAND_COUNT) {
            outputBuffer.put(inputBuffer)
            outputBuffer.flip()
            return
        }

        inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
        val localPreampLinear = this.preampLinear

        if (encoding == C.ENCODING_PCM_16BIT) {
            val bytesPerFrame = channelCount * 2
            while (inputBuffer.remaining() >= bytesPerFrame) {
                for (c in 0 until channelCount) {
                    // Scales the sample to the range [-1, 1). For example, -32768 becomes -1.0 and
                    // 16384 becomes 0.5.
                    val sample = inputBuffer.short.toDouble() / 32768.0
                    val y = processChannel(c, sample * localPreampLinear, localCoeffs)
                    // Clips overshoot: y = 1.2 gives 39322, which is clamped to 32767.
                    outputBuffer.putShort(Math.round(y * 32768.0).toInt().coerceIn(-32768, 32767).toShort())
                }
            }
        } else {
            val bytesPerFrame = channelCount * 4
            while (inputBuffer.remaining() >= bytesPerFrame) {
                for (c in 0 until channelCount) {
                    val sample = inputBuffer.float
                    val y = processChannel(c, sample * localPreampLinear, localCoeffs)
                    outputBuffer.putFloat(max(-1.0, min(1.0, y)).toFloat())
                }
            }
        }

        // A trailing partial frame is copied as is and does not advance the filter state.
        if (inputBuffer.hasRemaining()) {
            outputBuffer.put(inputBuffer)
        }

        outputBuffer.flip()
    }

    /**
     * Runs the stages in series, so each stage's output y becomes the next stage's input. Per
     * stage, y = b0·x + z1, then z1 = b1·x − a1·y + z2, then z2 = b2·x − a2·y.
     */
    private fun processChannel(ch: Int, x0: Double, c: Array<DoubleArray>): Double {
        var x = x0
        val channelZ1 = z1[ch]
        val channelZ2 = z2[ch]
        for (stage in 0 until ZensatixEqualizer.BAND_COUNT) {
            val y = c[stage][0] * x + channelZ1[stage]
            channelZ1[stage] = c[stage][1] * x - c[stage][3] * y + channelZ2[stage]
            channelZ2[stage] = c[stage][2] * x - c[stage][4] * y
            x = y
        }
        return x
    }

    /**
     * Zeroing the delay state stops ringing from the old position from leaking in after a flush.
     */
    override fun onFlush() {
        for (ch in z1.indices) {
            z1[ch].fill(0.0)
            z2[ch].fill(0.0)
        }
    }

    /**
     * Once sampleRate is 0, a later notification updates only the preamp and the flag.
     */
    override fun onReset() {
        ZensatixEqualizer.unregister(this)
        sampleRate = 0
        channelCount = 0
        z1 = emptyArray()
        z2 = emptyArray()
    }

    /**
     * For example, -6 dB gives about 0.501.
     */
    private fun dbToLinear(db: Double) = 10.0.pow(db / 20.0)

    private fun computeCoefficients(band: Int, gainDb: Double, fs: Int): DoubleArray {
        val f0 = ZensatixEqualizer.FREQUENCIES[band].toDouble()
        val w0 = 2.0 * PI * f0 / fs
        val sinW0 = sin(w0)
        val cosW0 = cos(w0)
        // A is the square root of the linear gain. For example, 6 dB gives A ≈ 1.413.
        val a = 10.0.pow(gainDb / 40.0)

        var b0: Double
        var b1: Double
        var b2: Double
        var a0: Double
        var a1: Double
        var a2: Double

        // Band 0 uses low-shelf formulas, band 9 uses high-shelf formulas, and every other band
        // uses a peaking filter.
        when (band) {
            0 -> {
                val beta = 2.0 * sqrt(a) * (sinW0 / 2.0 * sqrt(2.0))
                b0 = a * ((a + 1.0) - (a - 1.0) * cosW0 + beta)
                b1 = 2.0 * a * ((a - 1.0) - (a + 1.0) * cosW0)
                b2 = a * ((a + 1.0) - (a - 1.0) * cosW0 - beta)
                a0 = (a + 1.0) + (a - 1.0) * cosW0 + beta
                a1 = -2.0 * ((a - 1.0) + (a + 1.0) * cosW0)
                a2 = (a + 1.0) + (a - 1.0) * cosW0 - beta
            }
            9 -> {
                val beta = 2.0 * sqrt(a) * (sinW0 / 2.0 * sqrt(2.0))
                b0 = a * ((a + 1.0) + (a - 1.0) * cosW0 + beta)
                b1 = -2.0 * a * ((a - 1.0) + (a + 1.0) * cosW0)
                b2 = a * ((a + 1.0) + (a - 1.0) * cosW0 - beta)
                a0 = (a + 1.0) - (a - 1.0) * cosW0 + beta
                a1 = 2.0 * ((a - 1.0) - (a + 1.0) * cosW0)
                a2 = (a + 1.0) - (a - 1.0) * cosW0 - beta
            }
            else -> {
                // At 0 dB, A is 1, so the numerator equals the denominator and the stage leaves
                // the signal unchanged.
                val alphaQ = sinW0 / (2.0 * ZensatixEqualizer.PEAKING_Q)
                b0 = 1.0 + alphaQ * a
                b1 = -2.0 * cosW0
                b2 = 1.0 - alphaQ * a
                a0 = 1.0 + alphaQ / a
                a1 = -2.0 * cosW0
                a2 = 1.0 - alphaQ / a
            }
        }
        // Dividing by a0 makes the leading denominator term 1. Indices 0 to 4 match the order in
        // which processChannel reads them.
        return doubleArrayOf(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
    }
}
