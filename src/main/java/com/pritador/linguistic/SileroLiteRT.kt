/*
 * Scores streamed samples in 512-sample windows with a voice activity model, carrying its
 * 320-value recurrent state from one window to the next and across calls. process appends decoded
 * samples to a pending buffer, runs the model on each complete window and keeps the leftover tail
 * for the next call, while reset clears both the state and the buffer. The reply is true when any
 * window in that call scores at least 0.5.
 */
package com.pritador.linguistic

import org.json.JSONObject

internal class SileroLiteRT(resources: ModelResources, cancellation: InferenceCancellation) : ModelAdapter {
    private val model = resources.model(
        resources.directory("silero-vad-litert-6.2.3").resolve("litert/silero_vad_16k.tflite"),
        cancellation,
    )
    private var state = FloatArray(320)
    /**
     * Samples short of a full window, carried between calls.
     */
    private var pending = FloatArray(0)

    init {
        model.requireInput("args_0", listOf(1, 1, 512))
        model.requireInput("args_1", listOf(1, 320))
    }

    override fun run(operation: String, payload: JSONObject, cancellation: InferenceCancellation): Any {
        if (operation == "reset") {
            state = FloatArray(320)
            pending = FloatArray(0)
            return JSONObject.NULL
        }
        if (operation != "process") throw OfflineInferenceError.invalidInput
        pending += AudioSamples.decode(payload)
        var offset = 0
        var speech = false
        // Example: 1,200 pending samples give two windows and leave 176 for later; fewer than 512
        // run nothing and report speech false.
        while (pending.size - offset >= 512) {
            val outputs = model.run(mapOf("args_0" to pending.copyOfRange(offset, offset + 512), "args_1" to state),
                listOf("output_0", "output_1"), cancellation)
            val probability = outputs.getValue("output_0").readFloat().single()
            if (!probability.isFinite())
                throw OfflineInferenceError.incompatibleModel
            speech = speech || probability >= 0.5f
            state = outputs.getValue("output_1").readFloat()
            offset += 512
        }
        pending = pending.copyOfRange(offset, pending.size)
        return JSONObject().put("speech", speech)
    }
}
