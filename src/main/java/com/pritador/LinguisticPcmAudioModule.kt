/*
 * Plays a stream of base64-encoded 16-bit mono PCM at 24 kHz through a streaming AudioTrack,
 * handling one stream at a time. Every bridge call is queued onto one worker thread, so the
 * current Playback, its byte queue and the pending pump are touched only from that thread. A
 * stream is started with playPcmStream, fed with appendPcmStream, closed with finishPcmStream, and
 * can be cancelled at any point. The start promise is kept and settles only when playback
 * completes, fails or is cancelled. pump writes queued bytes without blocking and reschedules
 * itself every 10 ms until the head position reaches the written frame count.
 */
package com.pritador

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.ArrayDeque
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class LinguisticPcmAudioModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * A single thread serialises all state changes; removeOnCancelPolicy removes cancelled pump
   * tasks from the queue at once instead of leaving them until their delay expires.
   */
  private val worker = ScheduledThreadPoolExecutor(1).apply {
    removeOnCancelPolicy = true
  }
  private var playback: Playback? = null
  /**
   * The next scheduled pump; pump and releasePlayback cancel it before doing anything else, so at
   * most one is pending.
   */
  private var pendingPump: ScheduledFuture<*>? = null

  override fun getName(): String = "LinguisticPcmAudio"

  @ReactMethod
  fun playPcmStream(playbackId: String, promise: Promise) {
    worker.execute {
      if (playbackId.isBlank()) {
        promise.reject("INVALID_ARGUMENT", "PCM playback ID is required")
        return@execute
      }
      // Starting a new stream rejects the previous stream's start promise with CANCELLED before
      // the new track is built.
      cancelActivePlayback()
      try {
        val track = createTrack()
        // The promise is stored, not resolved; pump resolves it on completion, or failPlayback or
        // cancelActivePlayback rejects it.
        playback = Playback(playbackId, track, promise)
        track.play()
      } catch (error: Exception) {
        // If createTrack threw, playback is still null and this does nothing; if play threw, it
        // releases the new track.
        releasePlayback()
        promise.reject("PLAYBACK_SETUP_ERROR", "Unable to start PCM playback", error)
      }
    }
  }

  @ReactMethod
  fun appendPcmStream(playbackId: String, audio: String, promise: Promise) {
    worker.execute {
      val current = acceptingInput(playbackId, promise) ?: return@execute
      try {
        val encoded = Base64.decode(audio, Base64.NO_WRAP)
        // An odd byte left from the previous chunk is prepended so samples stay aligned.
        val input = current.trailingByte?.let { byte ->
          ByteArray(encoded.size + 1).also {
            it[0] = byte
            encoded.copyInto(it, 1)
          }
        } ?: encoded
        // Example: a kept odd byte plus 5 decoded bytes gives 6, all valid; 5 decoded bytes alone
        // give validLength 4, and the fifth becomes trailingByte.
        val validLength = input.size - input.size % BYTES_PER_SAMPLE
        current.trailingByte = if (validLength < input.size) input.last() else null
        if (validLength > 0) {
          current.buffers.addLast(
            if (validLength == input.size) input else input.copyOf(validLength)
          )
        }
        // New input resets the 15-second stall timer that pump checks.
        current.lastProgressAt = SystemClock.elapsedRealtime()
        pump()
        promise.resolve(null)
      } catch (error: Exception) {
        // A decode failure ends the whole stream, so the start promise is rejected as well as this
        // call's promise.
        failPlayback(error)
        promise.reject("INVALID_AUDIO", "Unable to queue PCM audio", error)
      }
    }
  }

  @ReactMethod
  fun finishPcmStream(playbackId: String, promise: Promise) {
    worker.execute {
      val current = acceptingInput(playbackId, promise) ?: return@execute
      // A leftover odd byte means the stream ended mid-sample, so the whole playback is failed.
      if (current.trailingByte != null) {
        val error = IllegalArgumentException("Incomplete PCM audio sample")
        failPlayback(error)
        promise.reject("INVALID_AUDIO", error.message, error)
        return@execute
      }
      // From here on, acceptingInput rejects further append and finish calls for this ID.
      current.inputFinished = true
      current.lastProgressAt = SystemClock.elapsedRealtime()
      pump()
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun cancelPcmStream(playbackId: String, promise: Promise) {
    worker.execute {
      // A cancel for an ID that is not current still resolves, with no effect.
      if (playback?.id == playbackId) cancelActivePlayback()
      promise.resolve(null)
    }
  }

  override fun invalidate() {
    // Runs on the worker so it queues behind calls already submitted, and those calls still see a
    // consistent state.
    worker.execute {
      cancelActivePlayback()
      worker.shutdown()
    }
    super.invalidate()
  }

  /**
   * Returns the current playback only when its ID matches and finish has not been called;
   * otherwise it rejects the caller's promise with CANCELLED.
   */
  private fun acceptingInput(playbackId: String, promise: Promise): Playback? {
    val current = playback
    if (current?.id == playbackId && !current.inputFinished) return current
    promise.reject("CANCELLED", "PCM playback is no longer accepting audio")
    return null
  }

  private fun createTrack(): AudioTrack {
    val minimumBuffer = AudioTrack.getMinBufferSize(
      SAMPLE_RATE,
      AudioFormat.CHANNEL_OUT_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
    )
    // getMinBufferSize returns a negative error code when this format cannot be played.
    check(minimumBuffer > 0) { "PCM output format is unsupported" }

    // The buffer is at least 5760 bytes, which at 2 bytes per frame and 24000 frames a second
    // holds 120 ms of audio.
    val track = AudioTrack.Builder()
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build(),
      )
      .setAudioFormat(
        AudioFormat.Builder()
          .setSampleRate(SAMPLE_RATE)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .build(),
      )
      .setTransferMode(AudioTrack.MODE_STREAM)
      .setBufferSizeInBytes(maxOf(minimumBuffer, 5760))
      .build()

    if (track.state != AudioTrack.STATE_INITIALIZED) {
      track.release()
      error("Unable to initialize PCM output")
    }
    return track
  }

  /**
   * Called after each append and finish, and by its own schedule; it drains the queue into the
   * track, then handles end of stream and stall detection.
   */
  private fun pump() {
    // A direct call replaces any scheduled one, so two pumps never run for the same stream.
    pendingPump?.cancel(false)
    pendingPump = null
    val current = playback ?: return

    try {
      while (current.buffers.isNotEmpty()) {
        val buffer = current.buffers.first
        val written = write(current, buffer, current.offset)
        // A non-blocking write returns 0 when the track buffer is full; the remaining bytes wait
        // for a later pump.
        if (written == 0) break
        current.offset += written
        // Only real audio is counted here, not the silence padding, so completion is measured
        // against the last real frame.
        current.writtenFrames += written / BYTES_PER_SAMPLE
        if (current.offset == buffer.size) {
          current.buffers.removeFirst()
          current.offset = 0
        }
      }

      if (current.inputFinished && current.buffers.isEmpty()) {
        // A finished stream with no audio written is failed instead of resolved.
        check(current.writtenFrames > 0) { "PCM playback returned no audio" }
        // Trailing silence pushes the last real samples through the track buffer.
        if (current.paddingOffset < current.silence.size) {
          // The silence may need several pumps to write in full; paddingOffset tracks how much has
          // been accepted.
          current.paddingOffset += write(current, current.silence, current.paddingOffset)
        }
        // Example: 48000 bytes written are 24000 frames, so the stream resolves once the head
        // reaches 24000, about one second of audio.
        if (headPosition(current) >= current.writtenFrames) {
          releasePlayback()?.completion?.resolve(null)
          return
        }
      }

      // Head movement counts as progress, so a track that is still playing out its buffer is not
      // treated as stalled.
      val head = headPosition(current)
      if (head != current.lastHeadPosition) {
        current.lastHeadPosition = head
        current.lastProgressAt = SystemClock.elapsedRealtime()
      }
      // Reschedules only while bytes remain or a finished stream is still playing out; an open
      // stream with an empty queue waits for the next append.
      if (current.buffers.isNotEmpty() || current.inputFinished) {
        // 15 seconds with no accepted write, no head movement and no new input fails the stream.
        if (SystemClock.elapsedRealtime() - current.lastProgressAt >= 15_000L) {
          error("PCM playback stalled")
        }
        pendingPump = worker.schedule(::pump, 10L, TimeUnit.MILLISECONDS)
      }
    } catch (error: Exception) {
      failPlayback(error)
    }
  }

  /**
   * Writes from offset to the end of the array without blocking; a negative result is an
   * AudioTrack error code, which is thrown.
   */
  private fun write(current: Playback, bytes: ByteArray, offset: Int): Int {
    val result = current.track.write(
      bytes,
      offset,
      bytes.size - offset,
      AudioTrack.WRITE_NON_BLOCKING,
    )
    check(result >= 0) { "AudioTrack write failed: $result" }
    if (result > 0) current.lastProgressAt = SystemClock.elapsedRealtime()
    return result
  }

  // The playback head position is an unsigned 32-bit frame counter.
  private fun headPosition(current: Playback): Long =
    current.track.playbackHeadPosition.toLong() and 0xffff_ffffL

  /**
   * Does nothing if the playback was already released, so its promise is never settled twice.
   */
  private fun failPlayback(error: Exception) {
    releasePlayback()?.completion?.reject("PCM_PLAYBACK_ERROR", error.message, error)
  }

  private fun cancelActivePlayback() {
    releasePlayback()?.completion?.reject("CANCELLED", "PCM playback was cancelled")
  }

  /**
   * Clears playback before releasing the track, so only the first caller gets the released
   * Playback and settles its promise. Failures from pause and flush are ignored so that release
   * still runs.
   */
  private fun releasePlayback(): Playback? {
    pendingPump?.cancel(false)
    pendingPump = null
    val current = playback ?: return null
    playback = null
    runCatching { current.track.pause() }
    runCatching { current.track.flush() }
    current.track.release()
    return current
  }

  /**
   * Per-stream state, read and written only on the worker thread.
   */
  private class Playback(
    val id: String,
    val track: AudioTrack,
    val completion: Promise,
  ) {
    /**
     * Sample-aligned chunks in arrival order; only the first can be partly written, and offset
     * marks its write position.
     */
    val buffers: ArrayDeque<ByteArray> = ArrayDeque()
    /**
     * Zero frames filling the track's whole buffer, at 2 bytes per frame.
     */
    val silence: ByteArray = ByteArray(track.bufferSizeInFrames * BYTES_PER_SAMPLE)
    var trailingByte: Byte? = null
    var inputFinished = false
    var offset = 0
    var paddingOffset = 0
    var writtenFrames = 0L
    var lastHeadPosition = 0L
    /**
     * elapsedRealtime of the last write, head movement or input, used for the stall check.
     */
    var lastProgressAt = SystemClock.elapsedRealtime()
  }

  companion object {
    private const val SAMPLE_RATE = 24_000
    private const val BYTES_PER_SAMPLE = 2
  }
}
