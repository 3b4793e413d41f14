/*
 * Turns text into speech audio using four LiteRT models from one directory. The duration predictor
 * sets how many latent frames to fill. The text encoder produces embeddings. The vector estimator
 * refines Gaussian noise over five steps, and the vocoder renders the result to samples. The voice
 * style vectors are read once at construction, and init rejects any voice file or model that does
 * not fit the fixed layout of 128 tokens and a 144 x 128 latent. run validates the payload and
 * calls synthesize, which trims the audio to the predicted duration, resamples it to 24 kHz and
 * returns encoded chunks.
 */
package com.pritador.linguistic

import java.io.File
import java.util.Random
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

internal class SupertonicLiteRT(resources: ModelResources, cancellation: InferenceCancellation) :
    ModelAdapter {
    private val root: File = resources.directory("supertonic-3-litert")
    private val durationPredictor: LiteRTModel =
        resources.model(root.resolve("duration_predictor.tflite"), cancellation)
    private val encoder: LiteRTModel =
        resources.model(root.resolve("text_encoder.tflite"), cancellation)
    private val vectorEstimator: LiteRTModel =
        resources.model(root.resolve("vector_estimator_L128.tflite"), cancellation)
    private val vocoder: LiteRTModel =
        resources.model(root.resolve("vocoder_L128.tflite"), cancellation)
    private val indexer: JSONArray =
        JSONArray(root.resolve("unicode_indexer.json").readText())
    private val voice: JSONObject = JSONObject(root.resolve("voice_styles/M1.json").readText())
    private val styleDP: FloatArray = flatten(voice.getJSONObject("style_dp").getJSONArray("data"))
    private val styleTTL: FloatArray =
        flatten(voice.getJSONObject("style_ttl").getJSONArray("data"))
    private val random: Random = Random()

    init {
        // These are the style sizes the models expect; a voice file of any other size fails here
        // with incompatibleModel instead of during a later run.
        if (styleDP.size != 128 || styleTTL.size != 12800) {
            throw OfflineInferenceError.incompatibleModel
        }

        durationPredictor.requireInput("args_0", listOf(1, 128))
        vectorEstimator.requireInput("args_0", listOf(1, 144, 128))
        vocoder.requireInput("args_0", listOf(1, 144, 128))
    }

    /**
     * Walks nested JSON arrays depth first, so the result is in row-major order; any leaf that is
     * not a number, such as a string, null or object, raises incompatibleModel.
     */
    private fun flatten(array: JSONArray): FloatArray {
        val out = mutableListOf<Float>()

        fun visit(value: Any?) {
            when (value) {
                is JSONArray -> for (index in 0 until value.length()) visit(value.get(index))
                is Number -> out.add(value.toFloat())
                else -> throw OfflineInferenceError.incompatibleModel
            }
        }

        visit(array)
        return out.toFloatArray()
    }

    private fun synthesize(
        text: String,
        language: String,
        cancellation: InferenceCancellation
    ): List<String> {
        cancellation.check()
        // The language tags count toward the 128 code-point limit; for example "<en>" and "</en>"
        // take 9, leaving 119 for the text.
        val markedText = "<$language>$text</$language>"
        val codePoints = markedText.codePoints().toArray()
        if (codePoints.size > 128) {
            throw OfflineInferenceError.inputTooLarge
        }

        // Positions after the text keep token 0 and mask 0, marking them as padding.
        val tokens = LongArray(128)
        val textMask = FloatArray(128)
        for (index in codePoints.indices) {
            val codePoint = codePoints[index]
            // A code point past the end of the indexer, or one mapped to a negative value, has no
            // token and is reported as languageUnsupported.
            if (codePoint >= indexer.length() || indexer.getInt(codePoint) < 0) {
                throw OfflineInferenceError.languageUnsupported
            }
            tokens[index] = indexer.getLong(codePoint)
            textMask[index] = 1f
        }

        val durationOutput = durationPredictor.run(
            mapOf(
                "args_0" to tokens,
                "args_1" to styleDP,
                "args_2" to textMask
            ),
            listOf("output_0"),
            cancellation
        ).getValue("output_0")
        // Predicted speech length in seconds
        val duration = durationOutput.readFloat().single()
        if (!duration.isFinite() || duration <= 0f) {
            throw OfflineInferenceError.incompatibleModel
        }

        // Number of latent frames at 44.1 kHz with 3072 samples per frame
        val frameCount = ceil(duration.toDouble() * 44100 / 3072).toInt()
        if (frameCount > 128) {
            throw OfflineInferenceError.outputTooLarge
        }

        val encoderOutput = encoder.run(
            mapOf(
                "args_0" to tokens,
                "args_1" to styleTTL,
                "args_2" to textMask
            ),
            listOf("output_0"),
            cancellation
        ).getValue("output_0")
        val embeddings = encoderOutput.readFloat()
        val latentMask = FloatArray(128) { index -> if (index < frameCount) 1f else 0f }
        // Noise for the used frames of a 144 x 128 latent, zero elsewhere
        var latent = FloatArray(144 * 128) { index ->
            if (index % 128 < frameCount) random.nextGaussian().toFloat() else 0f
        }

        // Five denoising steps of the vector estimator
        for (step in 0 until 5) {
            val output = vectorEstimator.run(
                mapOf(
                    "args_0" to latent,
                    "args_1" to embeddings,
                    "args_2" to styleTTL,
                    "args_3" to latentMask,
                    "args_4" to textMask,
                    "args_5" to floatArrayOf(step.toFloat()),
                    "args_6" to floatArrayOf(5f)
                ),
                listOf("output_0"),
                cancellation
            ).getValue("output_0")
            // Each step's output becomes the next step's input latent.
            latent = output.readFloat()
        }

        val audioOutput = vocoder.run(
            mapOf("args_0" to latent),
            listOf("output_0"),
            cancellation
        ).getValue("output_0")
        val audio = audioOutput.readFloat()
        if (audio.any { !it.isFinite() }) {
            throw OfflineInferenceError.incompatibleModel
        }

        // The vocoder renders the full latent, so samples past the predicted duration are cut; for
        // example 2.0 s keeps 88200 samples.
        val trimmed = audio.copyOf(minOf(audio.size, (duration * 44100).toInt()))
        val resampled = NativeAudioMath.resample(trimmed, 44100, 24000)
        // Encoded chunks of 0.1 s at 24 kHz
        val chunks = mutableListOf<String>()
        var offset = 0
        // Example: 5000 resampled samples give chunks of 2400, 2400 and 200, with a cancellation
        // check before each.
        while (offset < resampled.size) {
            cancellation.check()
            val end = minOf(offset + 24000 / 10, resampled.size)
            chunks.add(AudioSamples.encode(resampled.copyOfRange(offset, end)))
            offset += 24000 / 10
        }
        return chunks
    }

    override fun run(operation: String, payload: JSONObject, cancellation: InferenceCancellation): Any {
        if (operation != "synthesize") {
            throw OfflineInferenceError.invalidInput
        }

        val text = payload.getString("text")
        val language = payload.getString("language")
        // Text is capped at 4096 UTF-8 bytes, and the language must be 2 or 3 lowercase ASCII
        // letters before it is wrapped in tags.
        if (
            text.toByteArray(Charsets.UTF_8).size > 4 * 1024 ||
            !Regex("^[a-z]{2,3}$").matches(language)
        ) {
            throw OfflineInferenceError.invalidInput
        }
        return JSONArray(synthesize(text, language, cancellation))
    }
}
