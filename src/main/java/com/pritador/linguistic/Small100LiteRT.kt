/*
 * Translates text with an encoder and decoder model pair loaded from the "small100-int8-litert"
 * directory, using Small100Tokenizer for language IDs, encoding and decoding. run validates the
 * operation and the language codes, then returns early for "prepare", for identical languages or
 * for blank text. Otherwise it runs the encoder once and the decoder repeatedly. Each decoder call
 * sees the whole generated prefix plus the fixed encoder output and mask, and one token is
 * appended per step until end token 2 is chosen or the 128-position limit is reached. All sequence
 * arrays are padded with token 1 and masked with zeros past the real tokens.
 */
package com.pritador.linguistic

import java.io.File
import org.json.JSONObject

/**
 * Every sequence input, for the encoder and the decoder alike, is exactly this many positions.
 */
private const val sequenceLimit = 128
/**
 * Expected encoder output length: 128 positions times 1024 values, matching the decoder's args_2
 * shape.
 */
private const val encoderValueCount = 131072
private const val logitCount = 128112
/**
 * Equals the tokenizer's vocabularySize, so indices from here upward are language tokens, and the
 * greedy search below never selects them.
 */
private const val languageStart = 128004

internal class Small100LiteRT(
    resources: ModelResources,
    cancellation: InferenceCancellation,
) : ModelAdapter {
    private val root: File = resources.directory("small100-int8-litert")
    private val tokenizer = resources.own(Small100Tokenizer(resources.context.assets))
    private val encoder = resources.model(root.resolve("encoder.tflite"), cancellation)
    private val decoder = resources.model(root.resolve("decoder.tflite"), cancellation)

    /**
     * The declared shapes tie both models to sequenceLimit; args_2 later receives the encoder
     * output and args_4 the current decoding step.
     */
    init {
        encoder.requireInput("args_0", listOf(1, 128))
        encoder.requireInput("args_1", listOf(1, 128))
        decoder.requireInput("args_0", listOf(1, 128))
        decoder.requireInput("args_1", listOf(1, 128))
        decoder.requireInput("args_2", listOf(1, 128, 1024))
        decoder.requireInput("args_3", listOf(1, 128))
        decoder.requireInput("args_4", listOf(1))
    }

    override fun run(
        operation: String,
        payload: JSONObject,
        cancellation: InferenceCancellation,
    ): Any {
        cancellation.check()
        if (operation != "translate" && operation != "prepare") {
            throw OfflineInferenceError.invalidInput
        }
        val source = payload.getString("source")
        val target = payload.getString("target")
        // Called only for validation: an unsupported source language throws languageUnsupported
        // even though the ID is unused.
        tokenizer.languageID(source)
        val targetID = tokenizer.languageID(target)
        // "prepare" stops after language validation, so it returns before any model runs.
        if (operation == "prepare") {
            return JSONObject.NULL
        }
        val text = payload.getString("text")
        if (source == target || text.isBlank()) {
            return text
        }

        // Target language token, text tokens, end-of-sequence token (2).
        val encoderTokens = listOf(targetID) + tokenizer.encode(text) + 2
        // For example, 125 text tokens give 127 entries and pass, while 127 text tokens give 129
        // and are rejected.
        if (encoderTokens.size > sequenceLimit) {
            throw OfflineInferenceError.inputTooLarge
        }
        // Padded with token 1.
        val encoderIDs = IntArray(sequenceLimit) { index ->
            encoderTokens.getOrElse(index) { 1 }
        }
        // The mask is 1 for real tokens and 0 for padding; the same mask goes to every decoder
        // step as args_3.
        val encoderMask = IntArray(sequenceLimit) { index ->
            if (index < encoderTokens.size) 1 else 0
        }
        val encoded = encoder.run(
            values = mapOf(
                "args_0" to encoderIDs,
                "args_1" to encoderMask,
            ),
            outputNames = listOf("output_0"),
            cancellation = cancellation,
        ).getValue("output_0")

        val encoderOutput = encoded.readFloat()
        if (encoderOutput.size != encoderValueCount) {
            throw OfflineInferenceError.incompatibleModel
        }
        // Decoding starts from token 2, which is dropped again when the result is decoded.
        val generated = mutableListOf(2)
        for (step in 0 until sequenceLimit) {
            cancellation.check()
            val decoderIDs = IntArray(sequenceLimit) { index ->
                generated.getOrElse(index) { 1 }
            }
            val decoderMask = IntArray(sequenceLimit) { index ->
                if (index < generated.size) 1 else 0
            }
            val logits = decoder.run(
                values = mapOf(
                    "args_0" to decoderIDs,
                    "args_1" to decoderMask,
                    "args_2" to encoderOutput,
                    "args_3" to encoderMask,
                    "args_4" to intArrayOf(step),
                ),
                outputNames = listOf("output_0"),
                cancellation = cancellation,
            ).getValue("output_0")
            val values = logits.readFloat()
            if (values.size != logitCount) {
                throw OfflineInferenceError.incompatibleModel
            }
            // Greedy pick among text tokens, excluding language tokens.
            var nextToken = 2
            var nextLogit = Float.NEGATIVE_INFINITY
            for (index in 2 until languageStart) {
                if (values[index] > nextLogit) {
                    nextLogit = values[index]
                    nextToken = index
                }
            }
            if (!nextLogit.isFinite()) {
                throw OfflineInferenceError.incompatibleModel
            }
            // Choosing token 2 ends generation: the leading start token is removed and the rest is
            // decoded.
            if (nextToken == 2) {
                return tokenizer.decode(generated.drop(1))
            }
            // At step 127 the generated list already fills all 128 positions, so a step that does
            // not end generation throws instead of appending.
            if (step == sequenceLimit - 1) {
                throw OfflineInferenceError.outputTooLarge
            }
            generated.add(nextToken)
        }
        throw OfflineInferenceError.outputTooLarge
    }
}
