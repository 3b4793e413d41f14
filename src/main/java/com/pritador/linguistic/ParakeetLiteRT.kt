/*
 * Streams audio at 16 samples per millisecond into a buffer of at most 121,600 samples and turns
 * it into revisioned transcript results through four LiteRT graphs: featurizer, cached encoder,
 * decoder step and joint step. run routes the control operations and append, which slices chunks
 * into the buffer, tracks speech and silence, and calls decode. decode throttles attempts, decides
 * finality and closes segments, calling transcribe for the text. transcribe runs the featurizer
 * twice, the encoder once, then a greedy loop alternating joint and decoder steps. All of this
 * state lives in mutable fields shared by these methods, and reset clears every one of them.
 */
package com.pritador.linguistic

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

internal class ParakeetLiteRT(resources: ModelResources, cancellation: InferenceCancellation) : ModelAdapter {
    private val root = resources.directory("parakeet-tdt-v3-litert")
    private val frontend: LiteRTModel
    private val encoder: LiteRTModel
    private val decoder: LiteRTModel
    private val joint: LiteRTModel
    private val vocabulary: List<String>
    /**
     * Samples of the current segment; start and end bound it on the caller's timeline in
     * milliseconds, with end following the latest appended sample.
     */
    private var audio = FloatArray(0)
    private var start = 0.0
    private var end = 0.0
    /**
     * Milliseconds of non-speech audio since the last speech chunk; 500 or more makes a decode
     * final.
     */
    private var quiet = 0.0
    /**
     * Timeline position of the last transcription attempt, starting far negative so the first
     * eligible partial is not throttled.
     */
    private var lastDecode = -1000.0
    private var speaking = false
    private var paused = false
    /**
     * segment numbers the resultId, revision counts results within it, and previous holds the last
     * emitted text so unchanged partials are not repeated.
     */
    private var segment = 1
    private var revision = 0
    private var previous = ""
    /**
     * Wall-clock anchor taken on the first append after reset or resume, paired with that append's
     * offset, so decode can estimate the live capture position.
     */
    private var captureStartedNs: Long? = null
    private var captureStartMs = 0.0

    init {
        fun graph(name: String) = resources.model(root.resolve("parakeet_tdt_nemo_${name}_int8_dynamic_litert.tflite"), cancellation)
        frontend = graph("featurizer")
        encoder = graph("encoder_cached")
        decoder = graph("decoder_step")
        joint = graph("joint_step")
        // Vocabulary layout: a little-endian count, then each entry as a length-prefixed UTF-8
        // string; a bad length or trailing bytes rejects the model.
        val data = ByteBuffer.wrap(root.resolve("assets/token_vocab.bin").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val count = data.int
        if (count != 8_193 && count != 8_192) throw OfflineInferenceError.incompatibleModel
        vocabulary = List(count) {
            val length = data.int
            if (length < 0 || length > data.remaining()) throw OfflineInferenceError.incompatibleModel
            ByteArray(length).also { data.get(it) }.toString(Charsets.UTF_8)
        }
        if (data.hasRemaining()) throw OfflineInferenceError.incompatibleModel
        // These shapes match constants used below: a 121,600-sample window, a two-layer 640-wide
        // decoder state and 1,024-wide encoder frames.
        frontend.requireInput("args_0", listOf(1, 121_600))
        encoder.requireInput("args_0", listOf(1, 769, 128))
        decoder.requireInput("args_1", listOf(2, 1, 640))
        joint.requireInput("args_0", listOf(1, 1, 1_024))
    }

    override fun run(operation: String, payload: JSONObject, cancellation: InferenceCancellation): Any {
        // pause forces a final decode and drops the buffer if no speech is pending; while paused,
        // append returns an empty array; resume clears the clock so the next append re-anchors it.
        when (operation) {
            "reset" -> {
                audio = FloatArray(0); start = 0.0; end = 0.0; quiet = 0.0
                lastDecode = -1_000.0; speaking = false; paused = false
                segment = 1; revision = 0; previous = ""; captureStartedNs = null; captureStartMs = 0.0
                return JSONObject.NULL
            }
            "configure" -> {
                // Configuration is accepted only before any audio has arrived; otherwise require
                // throws IllegalArgumentException.
                require(audio.isEmpty() && end == 0.0)
                return JSONObject.NULL
            }
            "pause" -> { paused = true; val result = decode(true, cancellation); if (!speaking) { audio = FloatArray(0); start = end }; return JSONArray(result) }
            "resume" -> { paused = false; captureStartedNs = null; return JSONArray() }
            "append" -> if (!paused) {
                val chunk = AudioSamples.decode(payload)
                val offset = payload.getDouble("offsetMs")
                // Offsets must be finite and non-negative, and after the first chunk they must
                // continue from end within 1 ms.
                if (!offset.isFinite() || offset < 0) throw OfflineInferenceError.invalidInput
                if (audio.isEmpty()) start = offset
                else if (!(abs(offset - end) <= 1.0)) throw OfflineInferenceError.invalidInput
                if (captureStartedNs == null) { captureStartedNs = System.nanoTime(); captureStartMs = offset }
                val out = mutableListOf<JSONObject>()
                var offsetIndex = 0
                while (offsetIndex < chunk.size) {
                    // Slices are capped at 1,600 samples and by the room left in the window.
                    // Example: with 120,800 buffered and a 3,200-sample chunk, the first slice
                    // takes 800 samples, fills the window and forces a final decode that empties
                    // it.
                    val next = minOf(chunk.size, offsetIndex + 1_600, offsetIndex + 121_600 - audio.size)
                    audio += chunk.copyOfRange(offsetIndex, next)
                    // next counts samples from the chunk start, so end is offset plus next/16 ms.
                    end = offset + next / 16.0
                    // The speech flag covers the whole chunk; speech resets the silence counter,
                    // otherwise each slice adds its duration.
                    if (payload.optBoolean("speech", true)) { speaking = true; quiet = 0.0 } else quiet += (next - offsetIndex) / 16.0
                    // Before speech starts only the last 8,000 samples are kept, and start moves
                    // forward by the dropped duration, so a segment keeps up to 500 ms of audio
                    // from before speech.
                    if (!speaking && audio.size > 8_000) { start += (audio.size - 8_000) / 16.0; audio = audio.takeLast(8_000).toFloatArray() }
                    // Decode runs when the window fills or at each chunk end; it is final when the
                    // window is full or after 500 ms of silence.
                    if (audio.size >= 121_600 || next == chunk.size)
                        out += decode(audio.size >= 121_600 || quiet >= 500.0, cancellation)
                    offsetIndex = next
                }
                return JSONArray(out)
            } else return JSONArray()
        }
        throw OfflineInferenceError.invalidInput
    }

    private fun decode(final: Boolean, cancellation: InferenceCancellation): List<JSONObject> {
        // Live position estimate: the anchor offset plus the wall time since the anchor, in
        // milliseconds.
        val elapsed = captureStartMs + (System.nanoTime() - (captureStartedNs ?: System.nanoTime())) / 1_000_000.0
        if (!speaking || audio.isEmpty()) return emptyList()
        // A partial needs at least 16,000 samples, 1,000 ms of new audio since the last attempt,
        // and must not trail the live position by more than 500 ms, so a stale backlog is skipped.
        if (!final && (audio.size < 16_000 || end - lastDecode < 1_000 || end + 500 < elapsed)) return emptyList()
        lastDecode = end
        val text = transcribe(cancellation)
        // Finality can arise here even when final is false, from 500 ms of silence or a full
        // window.
        val isFinal = final || quiet >= 500.0 || audio.size >= 121_600
        // Empty text yields nothing, and an unchanged partial is not re-sent; each emitted result
        // increments revision and records its text.
        val result = if (text.isEmpty() || (text == previous && !isFinal)) emptyList()
        else listOf(JSONObject().put("resultId", "parakeet:$segment").put("revision", ++revision)
            .put("text", text).put("language", "").put("final", isFinal)
            .put("offsetMs", start).put("durationMs", audio.size / 16.0).also { previous = text })
        // A final decode closes the segment even when no result was emitted: the buffer empties,
        // start moves to end and the next segment restarts at revision 0.
        if (isFinal) { audio = FloatArray(0); start = end; segment++; revision = 0; previous = ""; speaking = false }
        return result
    }

    private fun transcribe(cancellation: InferenceCancellation): String {
        // Fewer than 160 samples make no complete frame, so no transcription is attempted.
        if (audio.size < 160) return ""
        val frames = audio.size / 160
        // Audio is zero-padded to the fixed window, and masks mark real samples and valid frames
        // among the 760; for example, 16,000 samples give 100 valid frames.
        val padded = FloatArray(121_600) { if (it < audio.size) audio[it] else 0f }
        val mask = FloatArray(121_600) { if (it < audio.size) 1f else 0f }
        val frameMask = FloatArray(760) { if (it < frames) 1f else 0f }
        // The first featurizer pass uses mean 0 and scale 1 and reads output_1, from which the
        // statistics below are computed.
        val mean = FloatArray(128); val stdDev = FloatArray(128) { 1f }
        val spectrum = frontend.run(mapOf("args_0" to padded, "args_1" to mask, "args_2" to frameMask,
            "args_3" to mean, "args_4" to stdDev, "args_5" to FloatArray(1_152), "args_6" to floatArrayOf(0f)),
            listOf("output_0", "output_1"), cancellation).getValue("output_1").readFloat()
        // Per-bin normalisation statistics over the valid frames, fed back into a second featurizer pass
        for (bin in 0 until 128) {
            var sum = 0.0; for (frame in 0 until frames) sum += spectrum[frame * 128 + bin]
            val centered = sum / frames
            var variance = 0.0
            for (frame in 0 until frames) { val delta = spectrum[frame * 128 + bin] - centered; variance += delta * delta }
            mean[bin] = centered.toFloat()
            // Stores the reciprocal of the sample standard deviation plus 1e-5; with a single
            // frame the divisor is 1, not 0.
            stdDev[bin] = (1.0 / (sqrt(variance / maxOf(1, frames - 1)) + 1e-5)).toFloat()
        }
        val features = frontend.run(mapOf("args_0" to padded, "args_1" to mask, "args_2" to frameMask,
            "args_3" to mean, "args_4" to stdDev, "args_5" to FloatArray(1_152), "args_6" to floatArrayOf(0f)),
            listOf("output_0", "output_1"), cancellation).getValue("output_0").readFloat()
        // The encoder gets frames + 9 as its length and zeroed cache inputs on every call.
        val encoded = encoder.run(mapOf("args_0" to features, "args_1" to longArrayOf(frames + 9L),
            "args_2" to FloatArray(4_669_440), "args_3" to FloatArray(98_304),
            "args_4" to longArrayOf(0L)),
            listOf("output_0", "output_1", "output_2", "output_3", "output_4"), cancellation)
        val encodedAudio = encoded.getValue("output_0").readFloat()
        val encodedLength = encoded.getValue("output_1").readLong().single().toInt()
        // The encoded output must hold 95 frames of 1,024 values, and the valid length must be
        // between 1 and 95.
        if (encodedLength !in 1 until 96 || encodedAudio.size != 97_280) throw OfflineInferenceError.incompatibleModel
        var hiddenState = FloatArray(2 * 640); var cell = FloatArray(2 * 640)
        // One decoder step replaces hiddenState and cell with the returned state and returns the
        // output the joint step consumes next.
        fun token(id: Int): FloatArray {
            val step = decoder.run(mapOf("args_0" to longArrayOf(id.toLong()), "args_1" to hiddenState, "args_2" to cell),
                listOf("output_0", "output_1", "output_2"), cancellation)
            hiddenState = step.getValue("output_1").readFloat(); cell = step.getValue("output_2").readFloat()
            return step.getValue("output_0").readFloat()
        }
        // The decoder is primed with id 8,192, the same id the loop treats as blank.
        var decoderOut = token(8_192)
        // Greedy TDT decoding: token logits followed by duration logits; a blank or too many symbols forces a step forward
        val text = StringBuilder(); var time = 0; var symbolsOnFrame = 0; var symbols = 0
        while (time < encodedLength) {
            val logits = joint.run(mapOf("args_0" to encodedAudio.copyOfRange(time * 1_024, time * 1_024 + 1_024),
                "args_1" to decoderOut), listOf("output_0"), cancellation).getValue("output_0").readFloat()
            if (logits.size != 8_198 || logits.any { !it.isFinite() }) throw OfflineInferenceError.incompatibleModel
            // Scores 0..8,192 choose the token, and scores 8,193..8,197 choose a duration of 0 to
            // 4 frames.
            val token = (0..8_192).maxByOrNull { logits[it] }!!
            val duration = (0..4).maxByOrNull { logits[8_193 + it] }!!
            if (token != 8_192) {
                val piece = vocabulary[token]
                // Pieces starting with <|, and <pad> and <unk>, still advance the decoder but add
                // no text.
                if (!piece.startsWith("<|") && piece != "<pad>" && piece != "<unk>") text.append(piece)
                if (++symbols >= 4_096) throw OfflineInferenceError.outputTooLarge
                decoderOut = token(token); symbolsOnFrame++
            }
            // A blank, or a tenth symbol on one frame, advances at least one frame; otherwise the
            // predicted duration is used, so 0 keeps emitting on the same frame. Example: token 42
            // with duration 2 appends its piece and jumps two frames.
            val advance = maxOf(duration, if (token == 8_192 || symbolsOnFrame >= 10) 1 else 0)
            time += advance; if (advance > 0) symbolsOnFrame = 0
        }
        // U+2581 word markers become spaces before the text is trimmed.
        return text.toString().replace('\u2581', ' ').trim()
    }
}
