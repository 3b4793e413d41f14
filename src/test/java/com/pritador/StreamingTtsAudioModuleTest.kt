/*
 * Plays audio through StreamingTtsAudioModule against a local HTTP server on a free loopback port,
 * counting requests to tell network fetches from cache hits. Each test points play options at one
 * server path and awaits the promise through TestHost. It then checks the resolved map, the
 * recorded events, the cache folder or the rejection code. After each test, the module is
 * invalidated before the server stops.
 */
package com.pritador

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamingTtsAudioModuleTest {
  private val host = TestHost()
  private val tts = host.module<StreamingTtsAudioModule>()
  /**
   * Atomic because server threads increment it while the test thread reads it.
   */
  private val requests = AtomicInteger()
  /**
   * Port 0 takes any free port, and a backlog of 0 uses the system default.
   */
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    // "/speech" streams 0.05 s of 24 kHz PCM16 per request; "/slow" never ends; "/odd" ends mid-sample.
    createContext("/") { exchange ->
      exchange.use {
        requests.incrementAndGet()
        val path = it.requestURI.path
        if (path == "/missing") return@use it.sendResponseHeaders(404, -1)
        // A length of 0 means a chunked body, so bytes can be sent without a size known up front.
        it.sendResponseHeaders(200, 0)
        // 2,400 bytes are 1,200 16-bit samples, which is 0.05 s at 24,000 Hz; 2,401 leaves a
        // trailing half sample.
        it.responseBody.write(ByteArray(if (path == "/odd") 2_401 else 2_400) { index -> (index % 7).toByte() })
        it.responseBody.flush()
        // Flushing first lets the client receive audio while the response stays open.
        if (path == "/slow") Thread.sleep(5_000)
      }
    }
    start()
  }

  @After
  fun stop() {
    tts.invalidate()
    server.stop(0)
  }

  private fun options(path: String, cacheKey: String, playbackId: String = "p") = Arguments.createMap().apply {
    putString("endpoint", "http://127.0.0.1:${server.address.port}$path")
    putString("body", "{\"text\": \"hello\"}")
    putString("cacheKey", cacheKey)
    putString("playbackId", playbackId)
  }

  @Test
  fun playsThenReplaysFromTheCache() {
    tts.addListener("StreamingTtsPlaybackStarted")
    val first = host.await { tts.play(options("/speech", "greeting", "first"), it) }
    assertEquals(true, (first.value as WritableMap).getBoolean("generated"))
    assertEquals(listOf("StreamingTtsPlaybackStarted"), host.events.map { it.first })
    assertEquals("first", (host.events[0].second as WritableMap).getString("playbackId"))
    // The same cacheKey with a new speed and playbackId still hits the cache, so the server sees
    // only one request.
    val again = host.await { tts.play(options("/speech", "greeting").apply { putDouble("speed", 2.0) }, it) }
    assertEquals(false, (again.value as WritableMap).getBoolean("generated"))
    assertEquals(1, requests.get())
  }

  @Test
  fun cacheKeepsTheTwentyNewest() {
    repeat(21) { host.await { promise -> tts.play(options("/speech", "key-$it"), promise) } }
    assertEquals(20, File(host.context.cacheDir, "streaming-tts").listFiles()!!.count { it.extension == "pcm" })
  }

  @Test
  fun cancelRejectsTheRunningPlay() {
    // This play is not awaited, so it is still running when cancel is called.
    val running = Result().also { tts.play(options("/slow", "slow"), it) }
    host.runUntil { requests.get() == 1 }
    host.runFor(100)
    host.await { tts.cancel(it) }
    assertEquals("CANCELLED", running.code)
  }

  @Test
  fun incompleteOptionsAndFailedStreamsReject() {
    val incomplete = Arguments.createMap().apply { putString("endpoint", "http://127.0.0.1:1/") }
    assertEquals("INVALID_ARGUMENT", host.await { tts.play(incomplete, it) }.code)
    assertEquals("STREAMING_TTS_ERROR", host.await { tts.play(options("/missing", "missing"), it) }.code)
    assertEquals("STREAMING_TTS_ERROR", host.await { tts.play(options("/odd", "odd"), it) }.code)
    // A failed stream is not cached.
    host.await { tts.play(options("/odd", "odd"), it) }
    // The count covers /missing and both /odd plays; the incomplete options never reach this
    // server.
    assertEquals(3, requests.get())
  }
}
