/*
 * Drives the audio modules through a shared test host under Robolectric, with shadows in place of
 * the microphone, media player and sound pool. The tests cover capture chunking and suppression,
 * cue choice and cancellation, streaming-session audio routing, PCM stream playback and its
 * failures, and the start sound played once it has loaded. After each test every native module is
 * invalidated.
 */
package com.pritador

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioModulesTest {
  private val host = TestHost()
  private val audio = host.module<LinguisticAudioModule>()
  private val pcm = host.module<LinguisticPcmAudioModule>()
  /**
   * Data sources the media player prepares, in order, as the media-info provider sees them.
   */
  private val played = mutableListOf<DataSource>()

  @After
  fun release() = host.context.nativeModules.forEach { it.invalidate() }

  /**
   * Booleans keep their type; every other value is stored as text.
   */
  private fun options(vararg entries: Pair<String, Any>): WritableMap = Arguments.createMap().apply {
    entries.forEach { (key, value) -> if (value is Boolean) putBoolean(key, value) else putString(key, value.toString()) }
  }

  @Test
  fun captureEmits640ByteChunksAndDropsSuppressedAudio() {
    val microphone = ConcurrentLinkedQueue<Byte>()
    val source = object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        var count = 0
        while (count < size) data[offset + count++] = microphone.poll() ?: break
        // A read of an empty queue waits 2 ms before returning 0, so the reader doesn't poll back
        // to back.
        if (count == 0) Thread.sleep(2)
        return count
      }
    }
    ShadowAudioRecord.setSourceProvider { source }
    audio.addListener("LinguisticAudioChunk")
    // Without RECORD_AUDIO granted, starting capture is rejected with PERMISSION_DENIED.
    assertEquals("PERMISSION_DENIED", host.await { audio.startCapture(null, it) }.code)
    shadowOf(host.context.applicationContext as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    host.await { audio.startCapture(options("outboundAudioSuppressed" to false), it) }
    // Queues count bytes of value 1, runs until the reader has taken them all, then runs 50 ms
    // more so the chunk events go out.
    fun feed(count: Int) { microphone.addAll(List(count) { 1 }); host.runUntil { microphone.isEmpty() }; host.runFor(50) }
    feed(1_500)
    host.await { audio.setOutboundAudioSuppressed(true, it) }
    feed(640)
    host.await { audio.setOutboundAudioSuppressed(false, it) }
    feed(700)
    host.await { audio.cancelCapture(it) }
    // 1,500 bytes make two chunks; suppression drops the 220 left over and what it hears; 700 more
    // make one chunk, and the last 60 are flushed when capture stops.
    val sizes = host.events.map { Base64.decode((it.second as WritableMap).getString("chunk"), Base64.DEFAULT).size }
    // Each event's data carries the chunk as base64, which is decoded here to count its bytes.
    assertEquals(listOf(640, 640, 640, 60), sizes)
  }

  @Test
  fun cuesResolveWhenFinishedOrCancelledAndTheSituationPicksTheCue() {
    // A cue's data source is named by its offset in the resource file, which tells the cues apart.
    DataSource.setFileDescriptorTransform { _, offset -> "offset $offset" }
    // Records each prepared source; every cue lasts 200 ms after 10 ms of preparation.
    ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(200, 10) }
    // A cue that plays to its end resolves with cancelled false.
    val finished = host.await { audio.playResumeListeningCue(null, it) }
    assertEquals(false, (finished.value as WritableMap).getBoolean("cancelled"))
    // Both promises are made here rather than awaited, so the second cue starts while the first is
    // still playing, and the first resolves as cancelled.
    val replaced = Result().also { audio.playStopListeningCue(options("situation" to "stop-bad"), it) }
    val good = Result().also { audio.playStopListeningCue(options("situation" to "stop-other"), it) }
    assertEquals(true, (replaced.value as WritableMap).getBoolean("cancelled"))
    host.await { audio.cancelPlayback(it) }
    assertEquals(true, (good.value as WritableMap).getBoolean("cancelled"))
    // Expected play order: the resume cue uses the start-recording sound, stop-bad uses the bad
    // stop sound and stop-other uses the good one.
    val offsets = listOf(R.raw.lt_start_recordingy, R.raw.lt_stop_recording_bady, R.raw.lt_stop_recording_goody)
      .map { id -> host.context.resources.openRawResourceFd(id).use { it.startOffset } }
    assertEquals(offsets.map { DataSource.toDataSource("offset $it") }, played)
  }

  @Test
  fun streamingSessionTakesAndRestoresRouting() {
    val manager = host.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // A blank session id is rejected with INVALID_ARGUMENT.
    assertEquals("INVALID_ARGUMENT", host.await { audio.beginStreamingPlayback(" ", it) }.code)
    host.await { audio.beginStreamingPlayback("session-1", it) }
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.mode)
    // Another session's end leaves this one running; its own end restores the routing.
    host.await { audio.endStreamingPlayback("session-2", it) }
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.mode)
    host.await { audio.endStreamingPlayback("session-1", it) }
    assertEquals(AudioManager.MODE_NORMAL, manager.mode)
    assertFalse(manager.isSpeakerphoneOn)
    // cleanup resolves without an error code.
    assertEquals(null, host.await { audio.cleanup(it) }.code)
  }

  @Test
  fun pcmStreamResolvesOnceItsAudioHasPlayed() {
    // The promise is made before any audio arrives and stays open until that audio has played.
    val stream = Result().also { pcm.playPcmStream("one", it) }
    // 1 byte, then 12,001: the odd byte is carried over, so 6,001 whole samples (0.25 s) play.
    host.await { pcm.appendPcmStream("one", "AA==", it) }
    host.await { pcm.appendPcmStream("one", Base64.encodeToString(ByteArray(12_001), Base64.NO_WRAP), it) }
    host.await { pcm.finishPcmStream("one", it) }
    host.runFor(150)
    // After 150 ms of the 250 ms queued, the stream must still be open.
    assertFalse(stream.settled)
    host.runUntil { stream.settled }
    assertEquals(null, stream.code)
  }

  @Test
  fun pcmStreamFailuresAndCancellation() {
    // Cancelling a stream rejects its own promise with CANCELLED.
    val cancelled = Result().also { pcm.playPcmStream("a", it) }
    host.await { pcm.cancelPcmStream("a", it) }
    assertEquals("CANCELLED", cancelled.code)
    val older = Result().also { pcm.playPcmStream("b", it) }
    // Starting stream c while b is open cancels b, so b's promise and any later append to b get
    // CANCELLED.
    val empty = Result().also { pcm.playPcmStream("c", it) }
    assertEquals("CANCELLED", host.await { pcm.appendPcmStream("b", "AAAA", it) }.code)
    assertEquals("CANCELLED", older.code)
    host.await { pcm.finishPcmStream("c", it) }
    // Finishing c without any audio rejects its promise with PCM_PLAYBACK_ERROR.
    host.runUntil { empty.settled }
    assertEquals("PCM_PLAYBACK_ERROR", empty.code)
    val half = Result().also { pcm.playPcmStream("d", it) }
    host.await { pcm.appendPcmStream("d", "AAAA", it) }
    // After this append, finishing d is itself rejected with INVALID_AUDIO, and d's promise with
    // PCM_PLAYBACK_ERROR.
    assertEquals("INVALID_AUDIO", host.await { pcm.finishPcmStream("d", it) }.code)
    assertEquals("PCM_PLAYBACK_ERROR", half.code)
  }

  @Test
  fun startSoundPlaysOnceWhenLoaded() {
    val player = host.module<StartRecordingCuePlayerModule>()
    // Reaches the private soundPool field by reflection to get its shadow, so renaming that field
    // breaks this test.
    val pool = StartRecordingCuePlayerModule::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(player)
    val shadow = org.robolectric.shadow.api.Shadow.extract<ShadowSoundPool>(pool)
    // Two plays before the sound has loaded give a single playback once loading completes.
    player.playStartSound()
    player.playStartSound()
    assertFalse(shadow.wasResourcePlayed(R.raw.lt_start_recordingy))
    host.runFor(10)
    assertEquals(1, shadow.getResourcePlaybacks(R.raw.lt_start_recordingy).size)
    // Once the sound is loaded, each play sounds at once.
    player.preloadStartSound()
    player.playStartSound()
    assertEquals(2, shadow.getResourcePlaybacks(R.raw.lt_start_recordingy).size)
  }
}
