// Device stand-in (Robolectric shadow, registered in robolectric.properties): an AudioTrack that
// plays what is written to it at its sample rate and speed on Robolectric's clock, so that the
// playback head moves; a non-blocking write takes only what fits in the track's buffer.
package com.pritador.device

import android.media.AudioTrack
import android.media.PlaybackParams
import android.os.SystemClock
import kotlin.math.min
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowPlayingAudioTrack : ShadowAudioTrack() {
  @RealObject private lateinit var track: AudioTrack
  private var written = 0L
  private var played = 0.0
  private var playingSince = -1L
  private var params = PlaybackParams().setSpeed(1f).setPitch(1f)

  /** Moves the head by the time played since the last look, never past what was written. */
  private fun advance() {
    if (playingSince < 0) return
    val now = SystemClock.elapsedRealtime()
    played = min(written.toDouble(), played + (now - playingSince) * track.sampleRate * params.speed / 1000.0)
    playingSince = now
  }

  @Implementation
  protected fun native_start() { advance(); playingSince = SystemClock.elapsedRealtime() }

  @Implementation
  protected fun native_pause() { advance(); playingSince = -1 }

  /**
   * Freezes the head at once, whereas a device's streaming track first plays out what was written.
   */
  @Implementation
  protected fun native_stop() = native_pause()

  @Implementation
  protected fun native_flush() { written = played.toLong() }

  @Implementation
  override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, isBlocking: Boolean): Int {
    advance()
    val frameBytes = track.channelCount * 2
    val free = (track.bufferSizeInFrames - (written - played.toLong())).coerceAtLeast(0) * frameBytes
    // A blocking write takes everything at once, without waiting for room as a device would.
    val accepted = if (isBlocking) size else min(size.toLong(), free).toInt() / frameBytes * frameBytes
    written += accepted / frameBytes
    return accepted
  }

  @Implementation
  override fun getPlaybackHeadPosition(): Int { advance(); return played.toInt() }

  @Implementation
  override fun setPlaybackParams(params: PlaybackParams) { advance(); this.params = params }

  @Implementation
  override fun getPlaybackParams(): PlaybackParams = params
}
