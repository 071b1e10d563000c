/*
 * Drives the CrossfadeDeck module through the test Host, where each call runs the looper until its
 * promise settles. Events are read from the context's queue, and each look empties it. The tests
 * cover which controls resolve true only after a prepare reached ready, and the ready, ended and
 * error events. They also cover how stop, release, a second prepare and the host's teardown end
 * earlier state.
 */
package com.zensatix.app.crossfade

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.sun.net.httpserver.HttpServer
import com.zensatix.app.Host
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrossfadeDeckModuleTest {
  @get:Rule val tmp = TemporaryFolder()
  private val host by lazy { Host() }
  private val wav by lazy { "file://" + Host.writeWav(tmp.newFile("tone.wav"), 0.3) }

  private fun deck(method: String, vararg args: Any?) = host.call("CrossfadeDeck", method, *args).value

  private fun eventNames() = host.events().map { it.args[0] }

  /**
   * single() fails the test unless exactly one error event came since the last look; its second
   * argument is the data map holding the code.
   */
  private fun errorCode() = (host.events().single { it.args[0] == "crossfadeDeck::error" }.args[1] as ReadableMap).getString("code")

  @After
  fun release() {
    deck("release")
  }

  @Test
  fun prepareOfAFileResolvesTrueAndEmitsReady() {
    assertEquals(true, deck("prepare", wav, null))
    assertEquals(listOf("crossfadeDeck::ready"), eventNames())
  }

  @Test
  fun prepareOverHttpSendsTheHeaders() {
    val bytes = Host.writeWav(tmp.newFile("served.wav"), 0.3).readBytes()
    val tokens = mutableListOf<String?>()
    // Port 0 lets the system pick a free port, read back later from server.address.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      tokens.add(exchange.requestHeaders.getFirst("X-Token"))
      exchange.sendResponseHeaders(200, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    try {
      val headers = JavaOnlyMap(mutableMapOf("X-Token" to "abc"))
      assertEquals(true, deck("prepare", "http://127.0.0.1:${server.address.port}/a.wav", headers))
      assertEquals(listOf("crossfadeDeck::ready"), eventNames())
      assertEquals("abc", tokens.first())
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun controlsAreRefusedUntilPrepareReachedReady() {
    assertEquals(false, deck("play"))
    assertEquals(false, deck("setRate", 2.0))
    assertEquals(false, deck("setVolume", 1.0))
    deck("prepare", wav, null)
    assertEquals(true, deck("setRate", 2.0))
    assertEquals(true, deck("setVolume", 1.0))
    assertEquals(true, deck("play"))
  }

  @Test
  fun positionIsInSecondsAndEndedFollowsPlayback() {
    assertEquals(0.0, deck("getPosition"))
    deck("prepare", wav, null)
    deck("play")
    // One second of fake time outlasts the 0.3 s file, so playback reaches its end.
    host.run(1_000)
    assertEquals(listOf("crossfadeDeck::ready", "crossfadeDeck::ended"), eventNames())
    // Expected in seconds: 0.3 within 0.02, not 300 ms.
    assertEquals(0.3, deck("getPosition") as Double, 0.02)
    // Once ended, play waits for the next prepare.
    assertEquals(false, deck("play"))
  }

  @Test
  fun failuresResolveFalseWithAnErrorEvent() {
    val junk = tmp.newFile("junk.wav").apply { writeBytes(ByteArray(4_096) { (it * 31).toByte() }) }
    assertEquals(false, deck("prepare", "file://$junk", null))
    assertEquals("parsing-container-unsupported", errorCode())
    assertEquals(false, deck("prepare", "file://${tmp.root}/missing.wav", null))
    // A missing file is expected to fail by timeout, which must fall within the Host's limit of
    // 2,000 steps of 10 ms, or 20 s of fake time.
    assertEquals("prepare-timeout", errorCode())
    assertEquals(false, deck("setVolume", 1.0))
  }

  @Test
  fun aSecondPrepareResolvesTheFirstFalse() {
    // Not driven, so this prepare is still pending when the second one starts.
    val first = host.call("CrossfadeDeck", "prepare", wav, null, drive = false)
    assertEquals(true, deck("prepare", wav, null))
    assertTrue(first.done)
    assertEquals(false, first.value)
    assertEquals(listOf("crossfadeDeck::ready"), eventNames())
  }

  @Test
  fun teardownRefusesPlayAfterwards() {
    deck("prepare", wav, null)
    assertEquals(true, deck("stop"))
    assertEquals(false, deck("play"))
    deck("prepare", wav, null)
    assertEquals(true, deck("release"))
    assertEquals(false, deck("play"))
    // The host's teardown drops a pending prepare: it never settles, and no timeout fires.
    val pending = host.call("CrossfadeDeck", "prepare", wav, null, drive = false)
    host.modules.getValue("CrossfadeDeck").onCatalystInstanceDestroy()
    host.run(3_000)
    assertFalse(pending.done)
    assertEquals(false, deck("play"))
    // Only the two earlier prepares emitted ready; the dropped one emitted nothing.
    assertEquals(listOf("crossfadeDeck::ready", "crossfadeDeck::ready"), eventNames())
  }
}
