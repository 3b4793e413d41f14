/*
 * Plays raw 16-bit mono PCM speech at 24 kHz, either from a disk cache or by POSTing a JSON body
 * to an endpoint and streaming the response into an AudioTrack while copying it to a temporary
 * cache file. play() cancels whatever is running, claims a new value of the shared operation
 * counter under the lock, and hands the work to one background thread. Every later step checks
 * that counter through ensureActive and stops once cancel(), invalidate() or a newer play() has
 * moved it on. activeCall, activeTrack and activePromise hold what cancellation must stop or
 * reject. resolvePlayback and rejectPlayback settle the promise only while their operation is
 * still current.
 */
package com.pritador

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.PlaybackParams
import android.os.SystemClock
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class StreamingTtsAudioModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = MODULE_NAME

  /**
   * Guards operationId, activeCall, activeTrack and activePromise, which are shared between the
   * bridge thread and the worker thread.
   */
  private val lock = Any()
  /**
   * With one worker thread, play jobs run one after another: an older job must exit, which it does
   * at its next ensureActive check, before a newer job starts.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Increased by every play, cancel and invalidate; a job whose captured id no longer matches is
   * stale and must not touch shared state or settle promises.
   */
  private var operationId = 0L
  private var activeCall: Call? = null
  private var activeTrack: AudioTrack? = null
  private var activePromise: Promise? = null
  private var listenerCount = 0

  /**
   * Counts JS subscriptions so that emitPlaybackStarted can skip emitting when nobody listens.
   */
  @ReactMethod
  fun addListener(@Suppress("UNUSED_PARAMETER") _eventName: String) {
    listenerCount += 1
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Clamped at zero, so removing 3 listeners from a count of 1 leaves 0.
    listenerCount = (listenerCount - count).coerceAtLeast(0)
  }

  @ReactMethod
  fun play(options: ReadableMap, promise: Promise) {
    val endpoint = options.getString("endpoint")
    val requestBody = options.getString("body")
    val cacheKey = options.getString("cacheKey")
    val playbackId = options.getString("playbackId")
    // The body may be an empty string but not null; endpoint, cacheKey and playbackId must be
    // non-blank.
    if (
      endpoint.isNullOrBlank() ||
      requestBody == null ||
      cacheKey.isNullOrBlank() ||
      playbackId.isNullOrBlank()
    ) {
      promise.reject("INVALID_ARGUMENT", "Streaming TTS playback options are incomplete")
      return
    }

    val speed = if (options.hasKey("speed")) options.getDouble("speed").toFloat() else 1f
    val handsFreeAudioMode = (
      options.hasKey("handsFreeAudioMode") &&
        !options.isNull("handsFreeAudioMode") &&
        options.getBoolean("handsFreeAudioMode")
      )
    // Header values are turned into strings, and null values become empty strings.
    val headers = options.getMap("headers")?.toHashMap()?.mapValues {
      it.value?.toString().orEmpty()
    }.orEmpty()

    var currentOperationId = 0L
    // The previous operation's promise is rejected as CANCELLED before this promise takes its
    // place.
    synchronized(lock) {
      cancelActiveLocked(shouldRejectPromise = true)
      operationId += 1
      currentOperationId = operationId
      activePromise = promise
    }

    executor.execute {
      val cacheFile = getCacheFile(cacheKey)
      try {
        // A cache hit requires a non-empty file with a whole number of 2-byte frames; a 4801-byte
        // file fails this check and is deleted and fetched again.
        if (cacheFile.exists() && cacheFile.length() > 0L && cacheFile.length() % PCM_FRAME_BYTES == 0L) {
          cacheFile.inputStream().use { input ->
            playPcmStream(
              input = input,
              cacheOutput = null,
              playbackId = playbackId,
              speed = speed,
              handsFreeAudioMode = handsFreeAudioMode,
              currentOperationId = currentOperationId,
            )
          }
          // generated = false tells the caller that the audio came from the cache rather than the
          // network.
          resolvePlayback(currentOperationId, generated = false)
          return@execute
        }

        if (cacheFile.exists()) cacheFile.delete()
        val requestBuilder = Request.Builder()
          .url(endpoint)
          .post(requestBody.toRequestBody(JSON_MEDIA_TYPE))
        headers.forEach { (key, value) -> requestBuilder.header(key, value) }

        val call = OkHttpClientProvider.getOkHttpClient().newCall(requestBuilder.build())
        // Checked again before the call is published: if a cancel happened meanwhile, the
        // cancelling path has already rejected the promise, so the job just returns.
        synchronized(lock) {
          if (currentOperationId != operationId) return@execute
          activeCall = call
        }

        call.execute().use { response ->
          if (!response.isSuccessful) {
            throw IllegalStateException("Streaming TTS failed with status ${response.code}")
          }
          val body = response.body ?: throw IllegalStateException("Streaming TTS response was empty")
          // The download goes to a .part file beside the cache entry, so an interrupted stream
          // never passes the cache-hit check; pruneCache also ignores it because its extension is
          // not pcm.
          val temporaryFile = File(cacheFile.parentFile, "${cacheFile.name}.part")
          temporaryFile.delete()
          try {
            body.byteStream().use { input ->
              temporaryFile.outputStream().use { cacheOutput ->
                playPcmStream(
                  input = input,
                  cacheOutput = cacheOutput,
                  playbackId = playbackId,
                  speed = speed,
                  handsFreeAudioMode = handsFreeAudioMode,
                  currentOperationId = currentOperationId,
                )
              }
            }
            // If the rename fails, the file is copied over the cache entry and the temporary file
            // is removed.
            if (!temporaryFile.renameTo(cacheFile)) {
              temporaryFile.copyTo(cacheFile, overwrite = true)
              temporaryFile.delete()
            }
            pruneCache(cacheFile)
          } catch (error: Throwable) {
            temporaryFile.delete()
            throw error
          }
        }
        resolvePlayback(currentOperationId, generated = true)
      } catch (error: Throwable) {
        // A stale operation returns early inside rejectPlayback, so superseded jobs settle
        // nothing.
        rejectPlayback(currentOperationId, error)
      }
    }
  }

  @ReactMethod
  fun cancel(promise: Promise) {
    synchronized(lock) {
      cancelActiveLocked(shouldRejectPromise = true)
      operationId += 1
    }
    // This promise resolves whether or not anything was playing.
    promise.resolve(null)
  }

  override fun invalidate() {
    synchronized(lock) {
      cancelActiveLocked(shouldRejectPromise = true)
      operationId += 1
    }
    // shutdownNow interrupts the worker. The counter has already moved, so whatever error the
    // worker then throws is dropped in rejectPlayback.
    executor.shutdownNow()
    super.invalidate()
  }

  /**
   * Feeds input into a streaming AudioTrack and copies the raw bytes to cacheOutput if one is
   * given. It starts playback at the first whole frame, pads short clips and then waits until the
   * playback head has reached every real frame.
   */
  private fun playPcmStream(
    input: InputStream,
    cacheOutput: FileOutputStream?,
    playbackId: String,
    speed: Float,
    handsFreeAudioMode: Boolean,
    currentOperationId: Long,
  ) {
    val minBufferSize = AudioTrack.getMinBufferSize(
      SAMPLE_RATE,
      AudioFormat.CHANNEL_OUT_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
    )
    val audioAttributes = AudioAttributes.Builder()
      .setUsage(
        if (handsFreeAudioMode) AudioAttributes.USAGE_VOICE_COMMUNICATION
        else AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY,
      )
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build()
    val audioFormat = AudioFormat.Builder()
      .setSampleRate(SAMPLE_RATE)
      .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
      .build()
    val track = AudioTrack.Builder()
      .setAudioAttributes(audioAttributes)
      .setAudioFormat(audioFormat)
      .setTransferMode(AudioTrack.MODE_STREAM)
      .setBufferSizeInBytes(max(minBufferSize, 8192))
      .build()
    try {
      // Registration happens under the lock so that either cancellation sees this track or this
      // job sees the new id; in the second case the unregistered track is released here.
      synchronized(lock) {
        ensureActive(currentOperationId)
        activeTrack = track
      }
    } catch (error: PlaybackCancelledException) {
      track.release()
      throw error
    }

    try {
      // Speed is only applied when it is positive and not 1.
      if (speed != 1f && speed > 0f) {
        track.playbackParams = PlaybackParams().setSpeed(speed).setPitch(1f)
      }
      val buffer = ByteArray(NETWORK_BUFFER_SIZE)
      var totalFrames = 0L
      var started = false
      // An odd trailing byte is carried into the next chunk so writes stay frame-aligned.
      var pendingByte: Byte? = null

      while (true) {
        ensureActive(currentOperationId)
        val read = input.read(buffer)
        if (read < 0) break
        if (read == 0) continue

        // The cache receives the bytes before any alignment, so the cache file matches the network
        // stream byte for byte.
        cacheOutput?.write(buffer, 0, read)
        // With a held byte and a 4095-byte read, the chunk is 4096 bytes, with the held byte
        // first.
        val chunk = if (pendingByte == null) {
          buffer
        } else {
          ByteArray(read + 1).also {
            it[0] = pendingByte
            System.arraycopy(buffer, 0, it, 1, read)
          }
        }
        // For a 4095-byte read with nothing held, the length is odd, so the last byte is held and
        // 4094 bytes are written; a following 4096-byte read gives 4097, and again the last byte
        // is held.
        var writableLength = read + if (pendingByte == null) 0 else 1
        pendingByte = if (writableLength % PCM_FRAME_BYTES == 0) {
          null
        } else {
          val pending = chunk[writableLength - 1]
          writableLength -= 1
          pending
        }
        // A 1-byte read with nothing held leaves nothing to write.
        if (writableLength == 0) continue

        // The track starts and the started event fires on the first writable audio, not when the
        // connection opens.
        if (!started) {
          track.play()
          emitPlaybackStarted(playbackId)
          started = true
        }
        var offset = 0
        while (offset < writableLength) {
          ensureActive(currentOperationId)
          // A blocking write may accept fewer bytes than offered, so the loop continues until the
          // chunk is written; a negative result is an AudioTrack error code.
          val written = track.write(chunk, offset, writableLength - offset, AudioTrack.WRITE_BLOCKING)
          if (written < 0) throw IllegalStateException("AudioTrack write failed: $written")
          offset += written
        }
        totalFrames += writableLength / PCM_FRAME_BYTES
      }

      // An odd total byte count means the stream ended in the middle of a frame.
      if (pendingByte != null) throw IllegalStateException("Streaming TTS returned incomplete audio")
      if (!started) throw IllegalStateException("Streaming TTS returned no audio")
      cacheOutput?.flush()

      // Pad short clips with silence up to the track buffer size so the audio gets played out.
      val paddingFrames = track.bufferSizeInFrames.toLong() - totalFrames
      // With a 4096-frame buffer and a 1000-frame clip, 3096 frames (6192 bytes) of zeros are
      // written. totalFrames excludes the padding, so the wait below targets only real audio.
      if (paddingFrames > 0) {
        val padding = ByteArray(paddingFrames.toInt() * PCM_FRAME_BYTES)
        var offset = 0
        while (offset < padding.size) {
          ensureActive(currentOperationId)
          val written = track.write(padding, offset, padding.size - offset, AudioTrack.WRITE_BLOCKING)
          if (written <= 0) throw IllegalStateException("AudioTrack padding failed: $written")
          offset += written
        }
      }

      val remainingFrames = (totalFrames - track.playbackHeadPosition).coerceAtLeast(0)
      // 48000 remaining frames take 2000 ms at speed 1 and 1000 ms at speed 2; the grace period is
      // added on top to form the deadline.
      val expectedWaitMs = (remainingFrames * 1000 / (SAMPLE_RATE * track.playbackParams.speed)).toLong()
      val completionDeadline =
        SystemClock.elapsedRealtime() + expectedWaitMs + PLAYBACK_COMPLETION_GRACE_MS
      // Polls every PLAYBACK_POLL_INTERVAL_MS until the head reaches the last real frame or the
      // deadline passes.
      while (track.playbackHeadPosition < totalFrames) {
        ensureActive(currentOperationId)
        if (SystemClock.elapsedRealtime() >= completionDeadline) {
          throw IllegalStateException("Streaming TTS playback did not finish")
        }
        Thread.sleep(PLAYBACK_POLL_INTERVAL_MS)
      }
      track.stop()
    } finally {
      // Only clears the field if it still holds this track, since cancellation may already have
      // cleared it; this method, not the cancel path, releases the track.
      synchronized(lock) {
        if (activeTrack === track) activeTrack = null
      }
      track.release()
    }
  }

  private fun emitPlaybackStarted(playbackId: String) {
    if (listenerCount <= 0) return
    val payload = Arguments.createMap().apply {
      putString("playbackId", playbackId)
    }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(PLAYBACK_STARTED_EVENT, payload)
  }

  private fun ensureActive(currentOperationId: Long) {
    synchronized(lock) {
      if (currentOperationId != operationId) throw PlaybackCancelledException()
    }
  }

  private fun resolvePlayback(currentOperationId: Long, generated: Boolean) {
    // activeTrack needs no clearing here because playPcmStream's finally block has already cleared
    // it.
    val promise: Promise? = synchronized(lock) {
      if (currentOperationId != operationId) return
      activeCall = null
      val currentPromise = activePromise
      activePromise = null
      currentPromise
    }
    promise?.resolve(Arguments.createMap().apply { putBoolean("generated", generated) })
  }

  private fun rejectPlayback(currentOperationId: Long, error: Throwable) {
    val promise: Promise? = synchronized(lock) {
      if (currentOperationId != operationId) return
      activeCall = null
      activeTrack = null
      val currentPromise = activePromise
      activePromise = null
      currentPromise
    }
    when {
      // Cancellation errors become CANCELLED; any other error is passed on with its message.
      error is PlaybackCancelledException || error is InterruptedIOException -> {
        promise?.reject("CANCELLED", "Streaming TTS playback was cancelled")
      }
      promise != null -> promise.reject("STREAMING_TTS_ERROR", error.message, error)
    }
  }

  /**
   * Callers must hold the lock. Failures while stopping the track are swallowed so the promise is
   * still rejected; the track is only stopped here and is released by its owning job.
   */
  private fun cancelActiveLocked(shouldRejectPromise: Boolean) {
    activeCall?.cancel()
    activeCall = null
    runCatching {
      activeTrack?.pause()
      activeTrack?.flush()
      activeTrack?.stop()
    }
    activeTrack = null
    if (shouldRejectPromise) {
      activePromise?.reject("CANCELLED", "Streaming TTS playback was cancelled")
      activePromise = null
    }
  }

  private fun getCacheFile(cacheKey: String): File {
    // The directory is created on demand. The file name is the SHA-256 hex of the version and the
    // key, so changing CACHE_VERSION changes every name.
    val directory = File(reactContext.cacheDir, "streaming-tts").apply { mkdirs() }
    val digest = MessageDigest.getInstance("SHA-256")
      .digest("$CACHE_VERSION:$cacheKey".toByteArray())
      .joinToString("") { byte -> "%02x".format(byte) }
    return File(directory, "$digest.pcm")
  }

  private fun pruneCache(fileToKeep: File) {
    // Keeps the 20 most recently modified pcm files in the entry's directory and deletes the rest.
    fileToKeep.parentFile
      ?.listFiles()
      ?.filter { it.extension == "pcm" }
      ?.sortedByDescending { it.lastModified() }
      ?.drop(MAX_CACHE_ITEMS)
      ?.forEach { it.delete() }
  }

  /**
   * Thrown by ensureActive when an operation is no longer current.
   */
  private class PlaybackCancelledException : Exception()

  companion object {
    private const val MODULE_NAME = "StreamingTtsAudio"
    private const val PLAYBACK_STARTED_EVENT = "StreamingTtsPlaybackStarted"
    /**
     * At 24 kHz mono with 16-bit samples, one frame is 2 bytes, so one second of audio is 48000
     * bytes.
     */
    private const val SAMPLE_RATE = 24_000
    private const val PCM_FRAME_BYTES = 2
    private const val NETWORK_BUFFER_SIZE = 4096
    private const val PLAYBACK_COMPLETION_GRACE_MS = 2_000L
    private const val PLAYBACK_POLL_INTERVAL_MS = 10L
    private const val MAX_CACHE_ITEMS = 20
    private const val CACHE_VERSION = "v2"
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
  }
}
