/*
 * Plays a start-recording cue from a SoundPool for React Native. ensureStartSoundLoaded starts the
 * load once and caches the sample ID, and both preload and play call it. If play is asked for
 * before the load finishes, a flag saves the request and the load listener plays the sound later.
 * All shared state is guarded by the module's lock.
 */
package com.pritador

import android.media.AudioAttributes
import android.media.SoundPool

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class StartRecordingCuePlayerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private val soundPool: SoundPool =
    SoundPool.Builder()
      .setMaxStreams(3)
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build()
      )
      .build()

  private val startSoundResourceId = R.raw.lt_start_recordingy

  private var startSoundId: Int? = null
  private var isStartSoundLoaded = false
  private var shouldPlayWhenLoaded = false

  init {
    // Plays the start sound once loading finishes if playback was requested early
    // The flags are shared with the load callback's thread, so both sides hold the module's lock.
    soundPool.setOnLoadCompleteListener { _, sampleId, status -> synchronized(this) {
      val currentStartSoundId = startSoundId
      // Status 0 means the load succeeded, and the ID check skips samples this module did not
      // request.
      if (status == 0 && currentStartSoundId != null && sampleId == currentStartSoundId) {
        isStartSoundLoaded = true
        if (shouldPlayWhenLoaded) {
          shouldPlayWhenLoaded = false
          playLoadedStartSound(sampleId)
        }
      }
    } }
  }

  override fun getName(): String {
    return "StartRecordingCuePlayer"
  }

  @Synchronized
  private fun ensureStartSoundLoaded(): Int {
    val cachedStartSoundId = startSoundId
    if (cachedStartSoundId != null) {
      return cachedStartSoundId
    }

    // load returns an ID at once but loads in the background, so the ID being set does not mean
    // the sound is ready.
    val loadedStartSoundId =
      soundPool.load(reactApplicationContext, startSoundResourceId, 1)
    startSoundId = loadedStartSoundId
    return loadedStartSoundId
  }

  private fun playLoadedStartSound(startSoundId: Int) {
    // Full left and right volume, priority 1, loop 0 (play once) and normal rate.
    soundPool.play(
      startSoundId,
      1f,
      1f,
      1,
      0,
      1f
    )
  }

  @ReactMethod
  fun preloadStartSound() {
    ensureStartSoundLoaded()
  }

  @ReactMethod
  @Synchronized
  fun playStartSound() {
    val startSoundId = ensureStartSoundLoaded()
    if (!isStartSoundLoaded) {
      shouldPlayWhenLoaded = true
      return
    }

    playLoadedStartSound(startSoundId)
  }

  @Synchronized
  override fun invalidate() {
    shouldPlayWhenLoaded = false
    isStartSoundLoaded = false
    startSoundId = null
    soundPool.release()
    super.invalidate()
  }
}
