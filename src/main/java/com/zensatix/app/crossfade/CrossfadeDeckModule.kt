/*
 * Wraps one lazily built ExoPlayer as a deck that JS can drive for crossfades. prepare installs a
 * new source and holds its promise in readyPromise until the listener sees STATE_READY for that
 * URL, a player error or a 2.5 second timeout fires. Only a matching STATE_READY sets prepared,
 * and play, setRate and setVolume refuse to act until it is set. The React methods and teardown
 * change state only inside runOnMain, and ExoPlayer delivers listener callbacks on the looper of
 * the thread that built the player, which here is the main thread. The React methods here resolve
 * their promises with false instead of rejecting, and ready, ended and error are also sent as
 * device events.
 */
package com.zensatix.app.crossfade

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.audio.AudioSink
import com.google.android.exoplayer2.audio.DefaultAudioSink
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import com.norrivo.kotlinaudio.dsp.BiquadEqualizerAudioProcessor
import java.util.Locale

/**
 * Exoplayer deck exposed to JS for crossfading.
 *
 * Events are emitted as `crossfadeDeck::ready`, `crossfadeDeck::ended`
 * and `crossfadeDeck::error`.
 */
class CrossfadeDeckModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Built lazily by ensurePlayer. release and teardown set it back to null, so the next prepare
     * builds a fresh player with a new listener.
     */
    private var player: ExoPlayer? = null
    /**
     * Promise of the latest prepare that has not settled yet. It is cleared as it is resolved, so
     * a second ready or error callback cannot resolve it again.
     */
    private var readyPromise: Promise? = null
    /**
     * URL passed to the latest prepare. The ready handler compares the current item's URI against
     * it, and error, timeout, stop and release clear it.
     */
    private var preparedUrl: String? = null
    /**
     * Set only by a STATE_READY that matches the pending prepare. A new prepare, an end, an error,
     * a timeout, stop or release clears it again.
     */
    private var prepared: Boolean = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Timeout runnable for the pending prepare, kept so that it can be taken off mainHandler.
     */
    private var readyTimeout: Runnable? = null

    /**
     * Removes the queued runnable, so a timeout cannot fire after the prepare it guards has
     * already ended.
     */
    private fun clearReadyTimeout() {
        readyTimeout?.let(mainHandler::removeCallbacks)
        readyTimeout = null
    }

    override fun getName(): String = "CrossfadeDeck"

    /// All ExoPlayer state mutation happens on the main thread.
    private fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs at once. From any other thread it is posted, so the
        // promise resolves on a later loop pass.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    private fun ensurePlayer(): ExoPlayer {
        // Returns the existing player, so the listener and the equalizer sink are set up only once
        // for each player instance.
        player?.let { return it }

        // Short buffer config: 2.5s min, 30s max.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ 2_500,
                /* maxBufferMs = */ 30_000,
                /* bufferForPlaybackMs = */ 800,
                /* bufferForPlaybackAfterRebufferMs = */ 1_600,
            )
            .build()

        // The audio sink runs the shared equalizer over everything the deck plays.
        val renderersFactory = object : DefaultRenderersFactory(reactContext) {
            // The factory's float output, playback params and offload flags are ignored here; the
            // sink is built with the equalizer as its only processor.
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean,
                enableOffload: Boolean,
            ): AudioSink = DefaultAudioSink.Builder(context)
                .setAudioProcessors(arrayOf(BiquadEqualizerAudioProcessor()))
                .build()
        }

        // Pausing on becoming noisy is turned off, and WAKE_MODE_NETWORK keeps the CPU and Wi-Fi
        // awake while the deck plays.
        val exo = ExoPlayer.Builder(reactContext, renderersFactory)
            .setLoadControl(loadControl)
            .setHandleAudioBecomingNoisy(false)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        // The deck does not request audio focus; only usage and content
        // type are set.
        val attrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
        exo.setAudioAttributes(attrs, /* handleAudioFocus = */ false)

        // Start the deck muted; JS raises the volume through setVolume.
        exo.volume = 0f

        // Turns player state changes into promise results and events for the pending prepare.
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                Log.w(
                    "CrossfadeDeck",
                    "onPlaybackStateChanged state=$playbackState prepared=$prepared",
                )
                when (playbackState) {
                    Player.STATE_READY -> {
                        val promise = readyPromise
                        // URI of the item that just became ready, compared as a string against the
                        // URL given to prepare.
                        val url = exo.currentMediaItem?.localConfiguration?.uri?.toString()
                        // STATE_READY comes again after each rebuffer. Once readyPromise is null
                        // those repeats are ignored, so ready is emitted once for each prepare.
                        if (promise != null && url == preparedUrl) {
                            readyPromise = null
                            clearReadyTimeout()
                            prepared = true
                            promise.resolve(true)
                            emit("ready", null)
                        }
                    }
                    // After the end of a track, play and setVolume return false until JS calls
                    // prepare again.
                    Player.STATE_ENDED -> {
                        prepared = false
                        emit("ended", null)
                    }
                    else -> {}
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.w(
                    "CrossfadeDeck",
                    "onPlayerError: ${error.errorCodeName} ${error.message} cause=${error.cause?.message}",
                )
                val promise = readyPromise
                readyPromise = null
                clearReadyTimeout()
                preparedUrl = null
                prepared = false
                // Turns the error code name into a short code, for example
                // ERROR_CODE_IO_NETWORK_CONNECTION_FAILED becomes io-network-connection-failed.
                val code = error.errorCodeName
                    .replace("ERROR_CODE_", "")
                    .lowercase(Locale.getDefault())
                    .replace("_", "-")
                // The result is false only if a prepare is pending. An error during playback
                // produces only the error event.
                promise?.resolve(false)
                val payload = Arguments.createMap().apply {
                    putString("code", code)
                    putString("message", error.message ?: "")
                    putString("cause", error.cause?.message ?: "")
                }
                emit("error", payload)
            }
        })

        player = exo
        return exo
    }

    /**
     * Prefixes every event name with crossfadeDeck:: and sends an empty map when the payload is
     * null.
     */
    private fun emit(name: String, payload: WritableMap?) {
        try {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("crossfadeDeck::$name", payload ?: Arguments.createMap())
        } catch (_: Throwable) {
            // JS side not reachable; the event is dropped.
        }
    }

    /**
     * DefaultDataSource sends http and https URLs through httpFactory and opens other URI schemes
     * itself.
     */
    private fun buildSource(url: String, headers: Map<String, String>?): MediaSource {
        val mediaItem = MediaItem.Builder().setUri(url).build()
        // Explicit user agent and cross-protocol redirects for HTTP sources.
        val userAgent = Util.getUserAgent(reactContext, "react-native-track-player")
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setAllowCrossProtocolRedirects(true)
        if (!headers.isNullOrEmpty()) {
            // Headers become default request properties, so every request for this source carries
            // them.
            httpFactory.setDefaultRequestProperties(headers)
        }
        val dataSourceFactory = DefaultDataSource.Factory(reactContext, httpFactory)
        return DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(mediaItem)
    }

    /// Replace the deck's current source with the supplied URL and wait
    /// for `STATE_READY` (or a 2.5 second timeout) before resolving the promise.
    @ReactMethod
    fun prepare(url: String, headers: ReadableMap?, promise: Promise) {
        runOnMain {
            try {
                val p = ensurePlayer()
                // Copies the JS header map into a Kotlin map; a null value is stored as an empty
                // string.
                val headerMap: Map<String, String>? = headers?.let { map ->
                    val out = HashMap<String, String>()
                    val iter = map.keySetIterator()
                    while (iter.hasNextKey()) {
                        val k = iter.nextKey()
                        out[k] = map.getString(k) ?: ""
                    }
                    out
                }
                // Resolves an earlier prepare that is still waiting with false before this call
                // takes its place, so the earlier caller is not left hanging.
                readyPromise?.resolve(false)
                clearReadyTimeout()
                readyPromise = promise
                preparedUrl = url
                prepared = false
                // Mutes the deck again, so the new source starts silent whatever volume was set
                // before.
                p.volume = 0f
                Log.w("CrossfadeDeck", "prepare: setMediaSource url=${url.take(80)} headers=${headerMap?.keys}")
                p.setMediaSource(buildSource(url, headerMap))
                p.prepare()
                val timeout = Runnable {
                    // Checks by identity: if ready, an error, stop or a newer prepare has already
                    // settled or replaced this promise, the timeout does nothing.
                    if (readyPromise === promise) {
                        Log.w("CrossfadeDeck", "prepare timed out")
                        readyPromise = null
                        readyTimeout = null
                        preparedUrl = null
                        prepared = false
                        p.playWhenReady = false
                        // Stops loading. If the source still became ready afterwards, readyPromise
                        // is null, so the listener would ignore it.
                        p.stop()
                        promise.resolve(false)
                        val payload = Arguments.createMap().apply {
                            putString("code", "prepare-timeout")
                            putString("message", "Crossfade deck did not become ready in 2.5 seconds")
                        }
                        emit("error", payload)
                    }
                }
                readyTimeout = timeout
                // The 2.5 seconds are counted from here, after setMediaSource and prepare have
                // returned.
                mainHandler.postDelayed(timeout, 2_500L)
                Log.w("CrossfadeDeck", "prepare: setMediaSource + prepare() done")
            } catch (t: Throwable) {
                // If building the source or preparing throws, all prepare state is reset and the
                // caller gets false.
                Log.w("CrossfadeDeck", "prepare threw: ${t.javaClass.simpleName}: ${t.message}")
                clearReadyTimeout()
                readyPromise = null
                preparedUrl = null
                prepared = false
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun play(promise: Promise) {
        runOnMain {
            try {
                val p = player
                // Also returns false while the player is buffering, even when prepared is set.
                if (p == null || !prepared || p.playbackState != Player.STATE_READY) {
                    promise.resolve(false)
                    return@runOnMain
                }
                p.playWhenReady = true
                promise.resolve(true)
            } catch (_: Throwable) {
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun setRate(rate: Double, promise: Promise) {
        runOnMain {
            try {
                val p = player
                if (p == null || !prepared) {
                    promise.resolve(false)
                    return@runOnMain
                }
                // The speed is clamped, so 4.0 becomes 3.0 and 0.1 becomes 0.25.
                p.setPlaybackSpeed(rate.coerceIn(0.25, 3.0).toFloat())
                promise.resolve(true)
            } catch (_: Throwable) {
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun setVolume(volume: Double, promise: Promise) {
        runOnMain {
            try {
                val p = player
                // Unlike play, this also works in STATE_BUFFERING, so the volume can change during
                // a stall.
                if (p == null || !prepared || p.playbackState == Player.STATE_IDLE) {
                    promise.resolve(false)
                    return@runOnMain
                }
                p.volume = volume.toFloat()
                promise.resolve(true)
            } catch (_: Throwable) {
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun getPosition(promise: Promise) {
        runOnMain {
            try {
                val p = player
                if (p == null) {
                    promise.resolve(0.0)
                    return@runOnMain
                }
                // Uses 0 when the position is unset. 12345 ms is returned as 12.345 seconds.
                val ms = if (p.currentPosition == C.TIME_UNSET) 0L else p.currentPosition
                promise.resolve(ms / 1000.0)
            } catch (_: Throwable) {
                promise.resolve(0.0)
            }
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        // Keeps the player so prepare can reuse it, but clears its items; a pending prepare
        // resolves false.
        runOnMain {
            try {
                val p = player
                p?.let {
                    it.playWhenReady = false
                    it.stop()
                    it.clearMediaItems()
                }
                prepared = false
                preparedUrl = null
                clearReadyTimeout()
                readyPromise?.resolve(false)
                readyPromise = null
                promise.resolve(true)
            } catch (_: Throwable) {
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun release(promise: Promise) {
        // Frees the player's resources; a later prepare goes through ensurePlayer again and builds
        // a new one.
        runOnMain {
            try {
                readyPromise?.resolve(false)
                readyPromise = null
                clearReadyTimeout()
                preparedUrl = null
                prepared = false
                player?.let {
                    it.playWhenReady = false
                    it.stop()
                    it.release()
                }
                player = null
                promise.resolve(true)
            } catch (_: Throwable) {
                promise.resolve(false)
            }
        }
    }

    override fun onCatalystInstanceDestroy() {
        // Same teardown as release, but a pending prepare promise is dropped without being
        // resolved, and any exception is swallowed.
        runOnMain {
            try {
                clearReadyTimeout()
                readyPromise = null
                preparedUrl = null
                prepared = false
                player?.let {
                    it.playWhenReady = false
                    it.stop()
                    it.release()
                }
                player = null
            } catch (_: Throwable) {
            }
        }
    }
}
