package com.zensatix.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.JSCall
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Plays the React Native host's part under Robolectric: builds the modules through
 * [ZensatixPackage], calls their @ReactMethods as the bridge does, drives the main looper, and
 * listens to the AudioTrack as the speaker.
 */
class Host {
  val app = RuntimeEnvironment.getApplication()
  val context = ReactApplicationContext(app)
  val modules = ZensatixPackage().createNativeModules(context).associateBy { it.getName() }
  private var sumSquares = 0.0
  private var samples = 0L

  init {
    ShadowAudioTrack.addAudioDataListener { _, bytes, _ ->
      val pcm = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
      synchronized(this) {
        while (pcm.hasRemaining()) {
          val s = pcm.get() / 32768.0
          sumSquares += s * s
          samples++
        }
      }
    }
  }

  class Settled : Promise {
    @Volatile var done = false
    var value: Any? = null
    var rejection: String? = null

    override fun resolve(value: Any?) {
      this.value = value
      done = true
    }

    override fun reject(code: String, throwable: Throwable?) {
      rejection = "$code: $throwable"
      done = true
    }
  }

  /**
   * Calls [module].[method] with a promise appended, then (with [drive]) drives the looper until
   * it settles.
   */
  fun call(module: String, method: String, vararg args: Any?, drive: Boolean = true): Settled {
    val target = modules.getValue(module)
    val m = target.javaClass.methods.single {
      it.name == method && it.isAnnotationPresent(ReactMethod::class.java)
    }
    // JS leaves trailing arguments out as undefined, which reaches the module as null.
    val params = m.parameterTypes.dropLast(1).mapIndexed { i, type ->
      val a = args.getOrNull(i)
      when {
        a is Number && type == Int::class.javaPrimitiveType -> a.toInt()
        a is Number && type == Double::class.javaPrimitiveType -> a.toDouble()
        else -> a
      }
    }
    val promise = Settled()
    m.invoke(target, *params.toTypedArray(), promise)
    var steps = 0
    while (drive && !promise.done && steps++ < 2_000) step()
    return promise
  }

  /** One 10 ms step of fake time, with a pause that lets the player's threads keep up. */
  fun step() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    Thread.sleep(2)
  }

  fun run(ms: Long) = repeat((ms / 10).toInt()) { step() }

  /** The JS calls (events) queued since the last look. */
  fun events(): List<JSCall> = generateSequence { context.pendingJSCalls.poll() }.toList()

  /** RMS (0..1) of the 16-bit PCM written to the AudioTrack since the last look. */
  @Synchronized
  fun takeRms(): Double {
    val rms = if (samples == 0L) 0.0 else sqrt(sumSquares / samples)
    sumSquares = 0.0
    samples = 0
    return rms
  }

  /** The launcher's widget update for [ids]. */
  fun updateWidgets(ids: IntArray) {
    app.sendBroadcast(
      Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setPackage(app.packageName)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
    )
    shadowOf(Looper.getMainLooper()).idle()
  }

  companion object {
    /** Writes a mono 16-bit 44.1 kHz WAV of a sine at [hz] and [amplitude] (0..1). */
    fun writeWav(file: File, seconds: Double, hz: Double = 440.0, amplitude: Double = 0.5): File {
      val frames = (44_100 * seconds).toInt()
      val data = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
      data.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray())
      data.putInt(16).putShort(1).putShort(1).putInt(44_100).putInt(88_200).putShort(2).putShort(16)
      data.put("data".toByteArray()).putInt(frames * 2)
      for (i in 0 until frames) {
        data.putShort((amplitude * 32767 * sin(2 * PI * hz * i / 44_100)).toInt().toShort())
      }
      file.writeBytes(data.array())
      return file
    }
  }
}
