/*
 * Streams microphone audio to a React Native JavaScript side as events and plays short cue sounds,
 * all under one shared audio session. Capture records 16 kHz mono 16-bit PCM on a background
 * thread. It regroups the samples into 20 ms chunks and emits each chunk as a Base64 string in a
 * "LinguisticAudioChunk" event. Capture, a MediaPlayer cue and a streaming-playback session id can
 * each hold the session. The first to start saves the audio mode, speakerphone and communication
 * device, takes audio focus and routes sound to the built-in speaker. deactivateAudioSessionIfIdle
 * restores the saved state only when none of the three is active.
 */
package com.pritador

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.ByteArrayOutputStream
import kotlin.math.max

class LinguisticAudioModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    private const val AUDIO_CHUNK_EVENT = "LinguisticAudioChunk"
    private const val MODULE_NAME = "LinguisticAudio"
    private const val TARGET_SAMPLE_RATE = 16000
    private const val BYTES_PER_SAMPLE = 2
    private const val PCM_CHUNK_DURATION_MS = 20
    /**
     * 16000 samples/s × 2 bytes × 20 ms / 1000 = 640 bytes, which is 320 samples per emitted
     * chunk.
     */
    private const val PCM_CHUNK_SIZE_BYTES =
      TARGET_SAMPLE_RATE * BYTES_PER_SAMPLE * PCM_CHUNK_DURATION_MS / 1000
    /**
     * With 640-byte chunks, the record buffer is at least 1280 bytes, or the platform minimum if
     * that is larger.
     */
    private const val CAPTURE_BUFFER_CHUNK_COUNT = 2
    private const val STOP_LISTENING_CUE_SITUATION_GOOD = "stop-good"
    private const val STOP_LISTENING_CUE_SITUATION_BAD = "stop-bad"
  }

  override fun getName(): String = MODULE_NAME

  /**
   * Guards the hand-off of the recorder, capture thread, player, playback promise and streaming
   * session id, and the saving and restoring of routing state.
   */
  private val lock = Any()
  private val audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  /**
   * Effects bound to the current recorder's audio session. They are released and cleared before
   * new ones are enabled and whenever capture stops.
   */
  private val captureEffects = mutableListOf<AudioEffect>()

  /**
   * The lambda is empty, so focus changes do not alter capture or playback. On older API levels
   * the same instance must be passed when abandoning focus.
   */
  private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener {}

  private var audioRecord: AudioRecord? = null
  private var playbackPlayer: MediaPlayer? = null
  private var playbackPromise: Promise? = null
  /**
   * While this is non-null, the audio session stays active even though no recorder or player in
   * this class is running.
   */
  private var activeStreamingPlaybackSessionId: String? = null
  private var captureThread: Thread? = null
  private var audioFocusRequest: AudioFocusRequest? = null

  /**
   * Read by the capture loop without the lock. Clearing it ends the loop at its next check.
   */
  @Volatile
  private var isCapturing = false

  /**
   * When this is zero, emitPCMData drops every chunk.
   */
  @Volatile
  private var listenerCount = 0

  /**
   * When true, the capture thread keeps recording but discards buffered and new PCM instead of
   * emitting it.
   */
  @Volatile
  private var outboundAudioSuppressed = false

  /**
   * The fields from here to audioSessionActive hold routing state saved on first activation.
   * audioSessionActive records that a saved state exists to restore.
   */
  private var previousAudioMode = AudioManager.MODE_NORMAL
  private var previousSpeakerphoneOn = false
  private var previousCommunicationDevice: AudioDeviceInfo? = null
  /**
   * Only set on S and later. It means the speakerphone flag was forced on because the speaker
   * device could not be selected.
   */
  private var speakerphoneFallbackUsed = false
  private var audioSessionActive = false

  @ReactMethod
  fun addListener(eventName: String) {
    listenerCount += 1
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Clamped so that extra removals cannot go negative: a count of 1 with 3 removed becomes 0.
    listenerCount = max(0, listenerCount - count)
  }

  @ReactMethod
  fun startCapture(options: ReadableMap?, promise: Promise) {
    // Set before the permission check, so the flag changes even when start fails. A missing or
    // null key means false.
    outboundAudioSuppressed =
      options?.getBooleanOrNull("outboundAudioSuppressed") ?: false

    if (!hasRecordAudioPermission()) {
      promise.reject("PERMISSION_DENIED", "Microphone permission denied")
      return
    }

    // Stops and joins any earlier capture, so at most one recorder and one capture thread exist at
    // a time.
    stopCaptureInternal()

    // On failure, configureAudioSession has already rejected the promise.
    if (!configureAudioSession(promise)) {
      return
    }

    val minimumBufferSize = AudioRecord.getMinBufferSize(
      TARGET_SAMPLE_RATE,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
    )

    // A non-positive size is an error code for an unsupported format. The session is torn down
    // because isCapturing is still false.
    if (minimumBufferSize <= 0) {
      deactivateAudioSessionIfIdle()
      promise.reject("CAPTURE_START_ERROR", "Failed to get live translate audio buffer size")
      return
    }

    // For example, a minimum of 1024 gives 1280, while a minimum of 3840 stays 3840.
    val recordingBufferSize = max(minimumBufferSize, PCM_CHUNK_SIZE_BYTES * CAPTURE_BUFFER_CHUNK_COUNT)
    val recorder: AudioRecord

    try {
      recorder = createAudioRecord(recordingBufferSize)
    } catch (error: SecurityException) {
      deactivateAudioSessionIfIdle()
      promise.reject("PERMISSION_DENIED", "Microphone permission denied", error)
      return
    } catch (error: Throwable) {
      deactivateAudioSessionIfIdle()
      promise.reject("CAPTURE_START_ERROR", "Failed to create live translate audio capture", error)
      return
    }

    // The builder can return a recorder that failed to initialize. It must still be released.
    if (recorder.state != AudioRecord.STATE_INITIALIZED) {
      recorder.release()
      deactivateAudioSessionIfIdle()
      promise.reject("CAPTURE_START_ERROR", "Failed to initialize live translate audio capture")
      return
    }

    // Effects are attached to the session before recording starts. On failure, both the effects
    // and the recorder are released.
    try {
      enableCaptureEffects(recorder.audioSessionId)
      recorder.startRecording()
    } catch (error: Throwable) {
      releaseCaptureEffects()
      recorder.release()
      deactivateAudioSessionIfIdle()
      promise.reject("CAPTURE_START_ERROR", "Failed to start live translate audio capture", error)
      return
    }

    // The recorder and thread are published together, so stopCaptureInternal sees both.
    // isCapturing is true before the thread starts, so the loop's first check passes.
    synchronized(lock) {
      audioRecord = recorder
      isCapturing = true
      captureThread = createCaptureThread(recorder, PCM_CHUNK_SIZE_BYTES).also {
        it.start()
      }
    }

    promise.resolve(null)
  }

  @ReactMethod
  fun cancelCapture(promise: Promise) {
    stopCaptureInternal()
    promise.resolve(null)
  }

  @ReactMethod
  fun setOutboundAudioSuppressed(suppressed: Boolean, promise: Promise) {
    outboundAudioSuppressed = suppressed
    promise.resolve(null)
  }

  @ReactMethod
  fun playResumeListeningCue(options: ReadableMap?, promise: Promise) {
    // preserveCapture selects speech attributes. Otherwise the cue uses the signalling and
    // sonification attributes, the same as the stop cue.
    val preserveCapture = options?.getBooleanOrNull("preserveCapture") == true

    playAudio(
      setDataSource = { mediaPlayer ->
        mediaPlayer.setRawResourceDataSource(R.raw.lt_start_recordingy)
      },
      promise = promise,
      audioAttributes = if (preserveCapture) {
        createSpeechAudioAttributes()
      } else {
        createStopListeningCueAudioAttributes()
      },
    )
  }

  @ReactMethod
  fun playStopListeningCue(options: ReadableMap?, promise: Promise) {
    // Any value other than "stop-bad", including a missing key, plays the good cue.
    val situation = options?.getString("situation") ?: STOP_LISTENING_CUE_SITUATION_GOOD
    val rawResourceId = when (situation) {
      STOP_LISTENING_CUE_SITUATION_BAD -> R.raw.lt_stop_recording_bady
      else -> R.raw.lt_stop_recording_goody
    }

    playAudio(
      setDataSource = { mediaPlayer ->
        mediaPlayer.setRawResourceDataSource(rawResourceId)
      },
      promise = promise,
      audioAttributes = createStopListeningCueAudioAttributes(),
    )
  }

  @ReactMethod
  fun beginStreamingPlayback(playbackSessionId: String, promise: Promise) {
    // A blank id is refused because a null id is what marks "no streaming session".
    if (playbackSessionId.isBlank()) {
      promise.reject("INVALID_ARGUMENT", "Streaming playback session ID is required")
      return
    }

    // The id is stored before the active cue is cancelled. The cancelled cue's deactivation then
    // sees the session and leaves routing in place.
    synchronized(lock) {
      activeStreamingPlaybackSessionId = playbackSessionId
    }

    cancelActivePlayback()

    if (!configureAudioSession(promise)) {
      // The id is cleared only if no later beginStreamingPlayback has replaced it; a newer session
      // keeps the audio session.
      val shouldDeactivateAudioSession = synchronized(lock) {
        if (activeStreamingPlaybackSessionId != playbackSessionId) {
          false
        } else {
          activeStreamingPlaybackSessionId = null
          true
        }
      }
      if (shouldDeactivateAudioSession) {
        deactivateAudioSessionIfIdle()
      }
      return
    }

    promise.resolve(null)
  }
  @ReactMethod
  fun endStreamingPlayback(playbackSessionId: String, promise: Promise) {
    // A stale or unknown id is a no-op that still resolves. For example, end("a") after begin("b")
    // leaves "b" active.
    val shouldDeactivateAudioSession = synchronized(lock) {
      if (activeStreamingPlaybackSessionId != playbackSessionId) {
        false
      } else {
        activeStreamingPlaybackSessionId = null
        true
      }
    }

    if (!shouldDeactivateAudioSession) {
      promise.resolve(null)
      return
    }

    deactivateAudioSessionIfIdle()
    promise.resolve(null)
  }

  @ReactMethod
  fun cancelPlayback(promise: Promise) {
    cancelActivePlayback()
    promise.resolve(null)
  }

  @ReactMethod
  fun cleanup(promise: Promise) {
    // The intermediate deactivation calls bail out while later resources remain. The final call
    // restores routing once everything is cleared.
    stopCaptureInternal()
    cancelActivePlayback()
    activeStreamingPlaybackSessionId = null
    outboundAudioSuppressed = false
    deactivateAudioSessionIfIdle()
    promise.resolve(null)
  }

  /**
   * Runs the same teardown when the module is invalidated, without a promise.
   * outboundAudioSuppressed is left unchanged.
   */
  override fun invalidate() {
    stopCaptureInternal()
    cancelActivePlayback()
    activeStreamingPlaybackSessionId = null
    deactivateAudioSessionIfIdle()
    super.invalidate()
  }

  private fun hasRecordAudioPermission(): Boolean {
    return ContextCompat.checkSelfPermission(
      reactApplicationContext,
      Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
  }

  private fun ReadableMap.getBooleanOrNull(key: String): Boolean? {
    // An absent key and an explicit null both give null.
    return if (hasKey(key) && !isNull(key)) getBoolean(key) else null
  }

  private fun configureAudioSession(
    promise: Promise,
    audioAttributes: AudioAttributes = createSpeechAudioAttributes(),
  ): Boolean {
    // Remember the routing state only when the session is first activated
    synchronized(lock) {
      if (!audioSessionActive) {
        previousAudioMode = audioManager.mode
        previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          previousCommunicationDevice = audioManager.communicationDevice
        }
        speakerphoneFallbackUsed = false
        audioSessionActive = true
      }
    }

    // After a focus failure, the deactivation restores routing only if no other user holds the
    // session.
    if (!requestAudioFocus(audioAttributes)) {
      promise.reject("AUDIO_SESSION_ERROR", "Failed to acquire linguistic audio focus")
      deactivateAudioSessionIfIdle()
      return false
    }

    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    routeAudioToSpeaker()

    return true
  }

  /**
   * On S and later, it first tries to select the built-in speaker as the communication device. If
   * no speaker is listed or selection fails, it falls back to the deprecated speakerphone flag.
   * Earlier versions always use the flag.
   */
  private fun routeAudioToSpeaker() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val speakerDevice = audioManager.availableCommunicationDevices.firstOrNull { device ->
        device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
      }

      if (speakerDevice != null && audioManager.setCommunicationDevice(speakerDevice)) {
        return
      }
    }

    @Suppress("DEPRECATION")
    audioManager.isSpeakerphoneOn = true
    // Before S, restore always writes the speakerphone flag back, so the fallback marker is needed
    // only on S and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      speakerphoneFallbackUsed = true
    }
  }

  private fun requestAudioFocus(audioAttributes: AudioAttributes): Boolean {
    // On O and later, the built request is kept because abandoning focus needs the same object.
    // Each call replaces the stored request.
    val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(audioAttributes)
        .setAcceptsDelayedFocusGain(false)
        .setOnAudioFocusChangeListener(audioFocusChangeListener)
        .build()
      audioFocusRequest = request
      audioManager.requestAudioFocus(request)
    } else {
      @Suppress("DEPRECATION")
      audioManager.requestAudioFocus(
        audioFocusChangeListener,
        AudioManager.STREAM_VOICE_CALL,
        AudioManager.AUDIOFOCUS_GAIN,
      )
    }

    // Delayed gain is disabled, so only an immediate grant counts as success.
    return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
  }

  private fun abandonAudioFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      audioFocusRequest?.let { request ->
        audioManager.abandonAudioFocusRequest(request)
      }
      audioFocusRequest = null
      return
    }

    @Suppress("DEPRECATION")
    audioManager.abandonAudioFocus(audioFocusChangeListener)
  }

  private fun deactivateAudioSessionIfIdle() {
    synchronized(lock) {
      // Any active user, whether capture, a cue player or a streaming id, keeps the session and
      // routing as they are.
      if (isCapturing || playbackPlayer != null || activeStreamingPlaybackSessionId != null) {
        return
      }

      // Prevents a second restore after the session has already been deactivated.
      if (!audioSessionActive) {
        return
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (speakerphoneFallbackUsed) {
          @Suppress("DEPRECATION")
          audioManager.isSpeakerphoneOn = previousSpeakerphoneOn
        }

        val previousDevice = previousCommunicationDevice
        // The saved device is reselected. If none was saved or it cannot be set, the override is
        // cleared.
        if (previousDevice == null || !audioManager.setCommunicationDevice(previousDevice)) {
          audioManager.clearCommunicationDevice()
        }
        previousCommunicationDevice = null
      } else {
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = previousSpeakerphoneOn
      }

      speakerphoneFallbackUsed = false
      // The mode is restored after routing, and focus is abandoned last.
      audioManager.mode = previousAudioMode
      abandonAudioFocus()
      audioSessionActive = false
    }
  }

  private fun createSpeechAudioAttributes(): AudioAttributes {
    return AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build()
  }

  private fun createStopListeningCueAudioAttributes(): AudioAttributes {
    return AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
  }

  private fun createAudioRecord(bufferSize: Int): AudioRecord {
    return AudioRecord.Builder()
      .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
      .setAudioFormat(
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(TARGET_SAMPLE_RATE)
          .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
          .build(),
      )
      .setBufferSizeInBytes(bufferSize)
      .build()
  }

  /**
   * Clears earlier effects first, so the list holds only effects for this audio session.
   */
  private fun enableCaptureEffects(audioSessionId: Int) {
    releaseCaptureEffects()

    addCaptureEffect(AcousticEchoCanceler.isAvailable()) {
      AcousticEchoCanceler.create(audioSessionId)
    }

    addCaptureEffect(NoiseSuppressor.isAvailable()) {
      NoiseSuppressor.create(audioSessionId)
    }

    addCaptureEffect(AutomaticGainControl.isAvailable()) {
      AutomaticGainControl.create(audioSessionId)
    }
  }

  /**
   * Availability is checked before creation. A null effect is skipped.
   */
  private fun addCaptureEffect(isAvailable: Boolean, createEffect: () -> AudioEffect?) {
    if (!isAvailable) {
      return
    }

    // Effects are optional; failures to create or enable them are ignored
    try {
      val effect = createEffect()
      if (effect != null) {
        effect.enabled = true
        captureEffects += effect
      }
    } catch (_: Throwable) {
    }
  }

  /**
   * Release failures are swallowed, and the list is always cleared.
   */
  private fun releaseCaptureEffects() {
    captureEffects.forEach { effect ->
      try {
        effect.release()
      } catch (_: Throwable) {
      }
    }
    captureEffects.clear()
  }

  /**
   * The loop reads up to readBufferSize bytes per call. It stops when isCapturing clears, the
   * recorder leaves the recording state, a read throws or a read returns a negative count.
   */
  private fun createCaptureThread(recorder: AudioRecord, readBufferSize: Int): Thread {
    return Thread {
      val buffer = ByteArray(readBufferSize)
      // The initial capacity is two reads. The stream grows if more is pending.
      val pendingPCMData = ByteArrayOutputStream(readBufferSize * 2)

      try {
        while (isCapturing && recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
          val bytesRead = try {
            recorder.read(buffer, 0, buffer.size)
          } catch (_: Throwable) {
            break
          }

          // A negative count is an error code (for example after the audio server died); retrying
          // it would spin without ever reading audio.
          if (bytesRead < 0) {
            break
          }

          // Drop a trailing partial sample so chunks stay aligned to 16-bit samples
          val alignedBytesRead = bytesRead - (bytesRead % BYTES_PER_SAMPLE)
          if (alignedBytesRead <= 0) {
            continue
          }

          // For example, a read of 641 bytes queues 640.
          queuePCMDataForEmission(buffer.copyOf(alignedBytesRead), pendingPCMData)
        }
      } finally {
        // Runs on every exit path, so a final partial chunk is still emitted unless suppressed or
        // unheard.
        flushPendingPCMData(pendingPCMData)
      }
    }.apply {
      name = "LinguisticAudioCapture"
    }
  }

  private fun queuePCMDataForEmission(
    pcmData: ByteArray,
    pendingPCMData: ByteArrayOutputStream,
  ) {
    if (pcmData.isEmpty()) {
      return
    }

    // Resetting drops a buffered partial chunk, so audio captured before suppression is never sent
    // later.
    if (outboundAudioSuppressed) {
      pendingPCMData.reset()
      return
    }

    pendingPCMData.write(pcmData, 0, pcmData.size)
    emitPendingPCMData(pendingPCMData, emitPartialChunk = false)
  }

  private fun flushPendingPCMData(pendingPCMData: ByteArrayOutputStream) {
    emitPendingPCMData(pendingPCMData, emitPartialChunk = true)
  }

  /**
   * With emitPartialChunk false and 1500 bytes pending, it emits 640, then 640, and keeps 220.
   * With it true, it also emits the final 220 and stops.
   */
  private fun emitPendingPCMData(
    pendingPCMData: ByteArrayOutputStream,
    emitPartialChunk: Boolean,
  ) {
    while (true) {
      val pendingBytes = pendingPCMData.toByteArray()
      if (pendingBytes.isEmpty()) {
        return
      }

      if (pendingBytes.size < PCM_CHUNK_SIZE_BYTES && !emitPartialChunk) {
        return
      }

      val chunkSize = minOf(pendingBytes.size, PCM_CHUNK_SIZE_BYTES)
      emitPCMData(pendingBytes.copyOfRange(0, chunkSize))
      // The stream is emptied and the unsent tail is written back, so only the remainder stays
      // pending.
      pendingPCMData.reset()

      if (pendingBytes.size > chunkSize) {
        pendingPCMData.write(pendingBytes, chunkSize, pendingBytes.size - chunkSize)
      }

      // A short chunk means everything pending was just sent.
      if (chunkSize < PCM_CHUNK_SIZE_BYTES) {
        return
      }
    }
  }

  private fun emitPCMData(pcmData: ByteArray) {
    // Checked again here because the flag can change after queueing, and the flush path skips the
    // check in queuePCMDataForEmission.
    if (listenerCount <= 0 || outboundAudioSuppressed) {
      return
    }

    if (pcmData.isEmpty()) {
      return
    }

    val payload = Arguments.createMap()
    // NO_WRAP keeps the Base64 string free of line breaks.
    payload.putString("chunk", Base64.encodeToString(pcmData, Base64.NO_WRAP))

    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(AUDIO_CHUNK_EVENT, payload)
  }

  /**
   * Shared state is cleared under the lock. Stopping the recorder lets a blocked read return.
   * Joining waits for the final flush before effects and the recorder are released.
   */
  private fun stopCaptureInternal() {
    val recorderToStop: AudioRecord?
    val captureThreadToJoin: Thread?

    synchronized(lock) {
      isCapturing = false
      recorderToStop = audioRecord
      captureThreadToJoin = captureThread
      audioRecord = null
      captureThread = null
    }

    recorderToStop?.let {
      try {
        it.stop()
      } catch (_: Throwable) {
      }
    }

    // A thread joining itself would never return, so the join is skipped on the capture thread.
    if (captureThreadToJoin != null && captureThreadToJoin !== Thread.currentThread()) {
      try {
        captureThreadToJoin.join()
      } catch (_: InterruptedException) {
        // The interrupt flag is restored, and release continues without waiting further.
        Thread.currentThread().interrupt()
      }
    }

    releaseCaptureEffects()

    recorderToStop?.let {
      try {
        it.release()
      } catch (_: Throwable) {
      }
    }

    deactivateAudioSessionIfIdle()
  }

  /**
   * Cancels any earlier cue, which resolves its promise with cancelled true, and configures the
   * session. The player and promise are registered before preparing. Completion or cancellation
   * resolves the promise, and errors reject it.
   */
  private fun playAudio(
    setDataSource: (MediaPlayer) -> Unit,
    promise: Promise,
    audioAttributes: AudioAttributes? = null,
  ) {
    cancelActivePlayback()

    val playbackAudioAttributes = audioAttributes ?: createSpeechAudioAttributes()

    if (!configureAudioSession(promise, playbackAudioAttributes)) {
      return
    }

    val mediaPlayer = MediaPlayer()

    // The player is published before its listeners are set, so each callback can compare identity
    // against playbackPlayer.
    synchronized(lock) {
      playbackPlayer = mediaPlayer
      playbackPromise = promise
    }

    try {
      mediaPlayer.setAudioAttributes(playbackAudioAttributes)
      setDataSource(mediaPlayer)
      mediaPlayer.setOnPreparedListener {
        // Ignores callbacks from a player that has already been cancelled or replaced.
        if (playbackPlayer !== mediaPlayer) {
          return@setOnPreparedListener
        }

        try {
          mediaPlayer.start()
        } catch (error: Throwable) {
          finishPlaybackWithError(
            mediaPlayer,
            "PLAYBACK_START_ERROR",
            "Failed to start linguistic audio playback",
            error,
          )
        }
      }
      mediaPlayer.setOnCompletionListener {
        if (playbackPlayer !== mediaPlayer) {
          return@setOnCompletionListener
        }

        finishPlayback(mediaPlayer, cancelled = false)
      }
      mediaPlayer.setOnErrorListener { _, _, _ ->
        if (playbackPlayer === mediaPlayer) {
          finishPlaybackWithError(
            mediaPlayer,
            "PLAYBACK_ERROR",
            "Linguistic audio playback failed",
            null,
          )
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        true
      }
      mediaPlayer.prepareAsync()
    } catch (error: Throwable) {
      // Covers data-source and prepare failures, including a missing cue resource, with a
      // PLAYBACK_LOAD_ERROR rejection.
      finishPlaybackWithError(
        mediaPlayer,
        "PLAYBACK_LOAD_ERROR",
        "Failed to load linguistic audio",
        error,
      )
    }
  }

  /**
   * The descriptor is closed by use after setDataSource. A null descriptor throws, which playAudio
   * turns into a load error.
   */
  private fun MediaPlayer.setRawResourceDataSource(resourceId: Int) {
    reactApplicationContext.resources
      .openRawResourceFd(resourceId)
      ?.use { assetFileDescriptor ->
        setDataSource(
          assetFileDescriptor.fileDescriptor,
          assetFileDescriptor.startOffset,
          assetFileDescriptor.length,
        )
      }
      ?: throw IllegalStateException("Linguistic cue resource was not found")
  }

  private fun cancelActivePlayback() {
    // The read here is unlocked. finishPlayback rechecks identity under the lock before acting.
    val mediaPlayer = playbackPlayer ?: return
    finishPlayback(mediaPlayer, cancelled = true)
  }

  private fun finishPlayback(mediaPlayer: MediaPlayer, cancelled: Boolean) {
    // Only the first finish for a given player claims the promise. Later calls for the same player
    // return early.
    val pendingPromise = synchronized(lock) {
      if (playbackPlayer !== mediaPlayer) {
        return
      }

      val promise = playbackPromise
      playbackPromise = null
      playbackPlayer = null
      promise
    }

    // Released outside the lock and before the promise settles, so the caller sees the player
    // already gone.
    releasePlayer(mediaPlayer)

    pendingPromise?.let {
      val result = Arguments.createMap()
      result.putBoolean("cancelled", cancelled)
      it.resolve(result)
    }

    deactivateAudioSessionIfIdle()
  }

  private fun finishPlaybackWithError(
    mediaPlayer: MediaPlayer,
    code: String,
    message: String,
    error: Throwable?,
  ) {
    // Same claim-once rule as finishPlayback, but it rejects instead of resolving.
    val pendingPromise = synchronized(lock) {
      if (playbackPlayer !== mediaPlayer) {
        return
      }

      val promise = playbackPromise
      playbackPromise = null
      playbackPlayer = null
      promise
    }

    releasePlayer(mediaPlayer)
    pendingPromise?.reject(code, message, error)
    deactivateAudioSessionIfIdle()
  }

  private fun releasePlayer(mediaPlayer: MediaPlayer) {
    try {
      // Listeners are cleared before reset so no callback fires during teardown. Exceptions are
      // swallowed so release still completes.
      mediaPlayer.setOnPreparedListener(null)
      mediaPlayer.setOnCompletionListener(null)
      mediaPlayer.setOnErrorListener(null)
      mediaPlayer.reset()
      mediaPlayer.release()
    } catch (_: Throwable) {
    }
  }

}
