package com.norrivo.kotlinaudio.dsp

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Shared state singleton for the equalizer.
 *
 * Every [BiquadEqualizerAudioProcessor] instance registers here so that changes to gain,
 * preamp, or the on/off flag are immediately pushed to all live processors.
 */
object ZensatixEqualizer {

    /** Center frequencies (Hz) of the bands. */
    val FREQUENCIES = intArrayOf(32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)
    /**
     * Must equal FREQUENCIES.size. The processor builds one stage per band.
     */
    const val BAND_COUNT = 10
    /** Peaking band Q. */
    const val PEAKING_Q = 1.4
    const val MIN_DB = -15.0
    const val MAX_DB = 15.0
    const val PREAMP_MIN_DB = -20.0
    const val PREAMP_MAX_DB = 20.0

    /**
     * Iteration in notifyChanged works on a snapshot, so concurrent register/unregister can't
     * break it.
     */
    private val processors = CopyOnWriteArraySet<BiquadEqualizerAudioProcessor>()

    @Volatile
    var enabled: Boolean = false
        /**
         * Stores before notifying, so processors re-read the new value. The lock is reentrant, so
         * the nested gainsSnapshot call doesn't block.
         */
        @Synchronized set(value) {
            field = value
            notifyChanged()
        }

    @Volatile
    var preampDb: Double = 0.0
        @Synchronized set(value) {
            field = value.coerceIn(PREAMP_MIN_DB, PREAMP_MAX_DB)
            notifyChanged()
        }

    /**
     * Guarded by this object's lock and read only through gainsSnapshot.
     */
    private val gainsDb = DoubleArray(BAND_COUNT)

    fun register(processor: BiquadEqualizerAudioProcessor) {
        processors.add(processor)
        processor.onParamsChanged()
    }

    fun unregister(processor: BiquadEqualizerAudioProcessor) {
        processors.remove(processor)
    }

    @Synchronized
    fun setBandGainDb(index: Int, value: Double) {
        // Out-of-range indices are ignored.
        if (index !in 0 until BAND_COUNT) return
        gainsDb[index] = value.coerceIn(MIN_DB, MAX_DB)
        notifyChanged()
    }

    @Synchronized
    fun setAllGainsDb(values: DoubleArray) {
        for (i in 0 until BAND_COUNT) {
            // Missing entries become 0 dB and extra entries are ignored. Listeners are notified
            // once for the whole update.
            gainsDb[i] = values.getOrElse(i) { 0.0 }.coerceIn(MIN_DB, MAX_DB)
        }
        notifyChanged()
    }

    @Synchronized
    fun gainsSnapshot(): DoubleArray = gainsDb.copyOf()

    private fun notifyChanged() {
        for (p in processors) {
            p.onParamsChanged()
        }
    }
}
