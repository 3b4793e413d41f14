/*
 * Tests the inference module's adapters through the test host. Bundled model files are copied
 * before each test, each adapter is opened with at most one file path, and operations run with
 * JSON payloads whose results come back as JSON text or as error codes. PCM input is a generated
 * 16 kHz tone with optional silence, and request ids come from a per-test counter. The tests pin
 * windowed speech detection, segmented transcription with revisions, limits on translation and
 * synthesis size, language detection, and cancellation, closing and error codes.
 */
package com.pritador

import android.util.Base64
import com.facebook.react.bridge.Arguments
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinguisticInferenceModuleTest {
  private val host = TestHost()
  private val inference = host.module<LinguisticInferenceModule>()
  private lateinit var models: String
  private var requests = 0

  @Before
  fun copyModels() {
    models = host.await { inference.bundledModelsPath(it) }.value as String
  }

  /**
   * Maps "adapter/file" to that file's path in the models folder; with no file the map is empty.
   * options is passed as JSON text.
   */
  private fun open(adapter: String, file: String? = null, options: String = "{}"): Result {
    val files = Arguments.createMap().apply { if (file != null) putString("$adapter/$file", "$models/$adapter/$file") }
    return host.await { inference.open(adapter, files, options, it) }
  }

  /**
   * Each call without an explicit id gets a new one: r1, r2 and so on.
   */
  private fun run(handle: Any?, operation: String, payload: JSONObject, request: String = "r${++requests}") =
    host.await { inference.run(handle as String, request, operation, payload.toString(), it) }

  /** 16 kHz PCM16: a 440 Hz tone at [amplitude] for [seconds], then as much silence. */
  private fun pcm(seconds: Double, amplitude: Double, silence: Double = 0.0): String {
    // 0.6 s gives 9,600 tone samples.
    val count = (seconds * 16_000).toInt()
    // Two bytes per sample, little-endian. The silence needs no writes because a new ByteBuffer
    // starts zeroed.
    val buffer = ByteBuffer.allocate((count + (silence * 16_000).toInt()) * 2).order(ByteOrder.LITTLE_ENDIAN)
    // Amplitude 0.5 peaks near ±16,383.
    repeat(count) { buffer.putShort((amplitude * 32_767 * sin(2 * Math.PI * 440 * it / 16_000)).toInt().toShort()) }
    return Base64.encodeToString(buffer.array(), Base64.NO_WRAP)
  }

  private fun append(handle: Any?, audio: String, offsetMs: Int, speech: Boolean = true) =
    run(handle, "append", JSONObject().put("pcm", audio).put("offsetMs", offsetMs).put("speech", speech))

  @Test
  fun constantsAndBundledModels() {
    // getConstants reports the runtime name and runtime version 1.
    assertEquals(mapOf("runtimeVersion" to 1, "runtime" to "litert"), inference.getConstants())
    assertTrue(File(models, "silero-vad-litert-6.2.3/litert/silero_vad_16k.tflite").isFile)
  }

  @Test
  fun sileroWindowsAudioAcrossCallsAndResets() {
    val vad = open("silero-vad-litert-6.2.3", "litert/silero_vad_16k.tflite").value
    val half = pcm(0.01875, 0.5) // 300 samples: no whole 512-sample window yet
    assertEquals("{\"speech\":false}", run(vad, "process", JSONObject().put("pcm", half)).value)
    // The second 300 samples make 600, enough for one 512-sample window, which detects the tone as
    // speech.
    assertEquals("{\"speech\":true}", run(vad, "process", JSONObject().put("pcm", half)).value)
    run(vad, "reset", JSONObject())
    // After reset, 0.1 s of silence, which is 1,600 samples or three whole windows, reports no
    // speech.
    assertEquals("{\"speech\":false}", run(vad, "process", JSONObject().put("pcm", pcm(0.0, 0.0, 0.1))).value)
    // An unknown operation and an unusable pcm payload both give offline_invalidInput.
    assertEquals("offline_invalidInput", run(vad, "classify", JSONObject()).code)
    assertEquals("offline_invalidInput", run(vad, "process", JSONObject().put("pcm", "AAAA")).code)
  }

  @Test
  fun parakeetTranscribesSegmentsWithRevisions() {
    val asr = open("parakeet-tdt-v3-litert", "assets/token_vocab.bin").value
    // 0.6 s appended at offset 0 returns nothing until pause, which finalizes it as the first
    // result, spanning 0 to 600 ms.
    assertEquals("[]", append(asr, pcm(0.6, 0.3), 0).value)
    val first = JSONArray(run(asr, "pause", JSONObject()).value as String).getJSONObject(0)
    assertEquals(listOf("parakeet:1", 1, true, 0, 600), listOf(first["resultId"], first["revision"], first["final"], first["offsetMs"], first["durationMs"]))
    // Audio that arrives while paused is ignored.
    assertEquals("[]", append(asr, pcm(0.1, 0.3), 600).value)
    run(asr, "resume", JSONObject())
    // Two quieter bursts: under a second of audio gives nothing yet, then an interim of two words.
    assertEquals("[]", append(asr, pcm(0.4, 0.1, 0.3), 600).value)
    // The first burst and its silence span 700 ms, so this append starts at 600 + 700 = 1,300 ms
    // and brings the audio since resume to 1.1 s.
    val bursts = JSONArray(append(asr, pcm(0.4, 0.1), 1_300).value as String).getJSONObject(0)
    assertEquals(listOf("parakeet:2", 1, false), listOf(bursts["resultId"], bursts["revision"], bursts["final"]))
    val words = (bursts["text"] as String).split(" ")
    assertEquals(2, words.size)
    assertNotEquals(first["text"], words[0])
    // The same interim text is not sent again; the final one is, as the next revision.
    assertEquals("[]", append(asr, pcm(0.0, 0.0, 1.0), 1_700).value)
    // The second of silence before this line was appended at 1,300 + 400 = 1,700 ms and brought no
    // new text. This append, at 9,000 ms, lies beyond the 2,700 ms the audio reaches and is
    // rejected.
    assertEquals("offline_invalidInput", append(asr, pcm(0.1, 0.1), 9_000).code)
    val final = JSONArray(run(asr, "pause", JSONObject()).value as String).getJSONObject(0)
    assertEquals(listOf("parakeet:2", 2, true, bursts["text"]), listOf(final["resultId"], final["revision"], final["final"], final["text"]))
    run(asr, "resume", JSONObject())
    append(asr, pcm(0.2, 0.3), 3_000)
    // Configuring after new audio has been appended fails with offline_processingFailed; after
    // reset the same call resolves null.
    assertEquals("offline_processingFailed", run(asr, "configure", JSONObject()).code)
    run(asr, "reset", JSONObject())
    assertEquals("null", run(asr, "configure", JSONObject()).value)
  }

  @Test
  fun small100TranslatesWithinTheTokenLimit() {
    val mt = open("small100-int8-litert", "encoder.tflite").value
    // Results come back as JSON text, so text is quoted and no value reads as null.
    assertEquals("null", run(mt, "prepare", JSONObject().put("source", "en").put("target", "fr")).value)
    val text = "This software is free."
    assertEquals(JSONObject.quote(text), run(mt, "translate", JSONObject().put("source", "en").put("target", "fr").put("text", text)).value)
    // 126 words are accepted; one more word gives offline_inputTooLarge.
    val limit = List(126) { "free" }.joinToString(" ")
    assertEquals(JSONObject.quote(limit), run(mt, "translate", JSONObject().put("source", "en").put("target", "de").put("text", limit)).value)
    assertEquals("offline_inputTooLarge", run(mt, "translate", JSONObject().put("source", "en").put("target", "de").put("text", "$limit free")).code)
    // An unknown source language gives offline_languageUnsupported.
    assertEquals("offline_languageUnsupported", run(mt, "prepare", JSONObject().put("source", "xx").put("target", "fr")).code)
  }

  @Test
  fun supertonicSynthesizesTenthSecondChunks() {
    val tts = open("supertonic-3-litert", "vocoder_L128.tflite").value
    val chunks = JSONArray(run(tts, "synthesize", JSONObject().put("text", "Hi").put("language", "en")).value as String)
    val sizes = (0 until chunks.length()).map { Base64.decode(chunks.getString(it), Base64.DEFAULT).size }
    // 11 code points with the language tags: 0.77 s, so about 18,480 samples at 24 kHz.
    assertEquals(8, sizes.size)
    // Each full chunk is 4,800 bytes, which is 2,400 samples or 0.1 s at 24 kHz. 18,480 samples
    // make 36,960 bytes: seven full chunks and a last one of 3,360.
    assertTrue(sizes.dropLast(1).all { it == 4_800 } && sizes.last() in 2..4_800)
    // 120 characters is over the synthesis limit, while the unsupported language zh and a language
    // tag in capitals each get their own code.
    assertEquals("offline_inputTooLarge", run(tts, "synthesize", JSONObject().put("text", "a".repeat(120)).put("language", "en")).code)
    assertEquals("offline_languageUnsupported", run(tts, "synthesize", JSONObject().put("text", "\u4f60\u597d").put("language", "zh")).code)
    assertEquals("offline_invalidInput", run(tts, "synthesize", JSONObject().put("text", "Hi").put("language", "EN")).code)
  }

  @Test
  fun languageIdentificationDetects() {
    // Opened without any model file.
    val lid = open("mlkit-language-id-v1").value
    val result = JSONObject(run(lid, "detect", JSONObject().put("text", "Bonjour tout le monde, comment allez-vous aujourd'hui ?")).value as String)
    assertEquals("fr", result["language"])
    assertEquals("offline_invalidInput", run(lid, "translate", JSONObject()).code)
  }

  @Test
  fun cancelCloseAndErrorCodes() {
    // Cancelling an opening id before the open starts makes that open resolve with
    // offline_cancelled.
    inference.cancel("opening:early", "")
    assertEquals("offline_cancelled", open("mlkit-language-id-v1", options = "{\"_openingId\": \"opening:early\"}").code)
    // An adapter the module doesn't offer gives offline_modelUnavailable; one that needs files but
    // gets none gives offline_modelsRequired.
    assertEquals("offline_modelUnavailable", open("whisper-tiny").code)
    assertEquals("offline_modelsRequired", open("silero-vad-litert-6.2.3").code)
    val lid = open("mlkit-language-id-v1").value
    val text = JSONObject().put("text", "Good morning to all of you")
    // Cancelling one request id affects only the request with that id; the next request, with a
    // new id, succeeds.
    inference.cancel(lid as String, "only")
    assertEquals("offline_cancelled", run(lid, "detect", text, "only").code)
    assertEquals(null, run(lid, "detect", text).code)
    // Cancelling the session cancels every request chained to it.
    inference.cancel(lid, "")
    assertEquals("offline_cancelled", run(lid, "detect", text).code)
    // close resolves with no value, and afterwards the handle no longer names a session.
    assertEquals(null, host.await { inference.close(lid, it) }.value)
    assertEquals("offline_sessionUnavailable", run(lid, "detect", text).code)
  }
}
