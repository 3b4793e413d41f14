/*
 * Wraps a LiteRT compiled model that runs on the CPU and reuses tensor buffers between calls. The
 * constructor loads the model and stops if cancellation comes before or during loading.
 * requireInput checks tensor shapes. run fills cached input buffers, runs one signature and
 * returns cached output buffers. close frees every buffer and then the model.
 */
package com.pritador.linguistic

import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel
import com.google.ai.edge.litert.TensorBuffer
import java.io.Closeable
import java.io.File

internal class LiteRTModel(path: File, cancellation: InferenceCancellation) : Closeable {
    private val model: CompiledModel
    private val inputs = mutableMapOf<String, TensorBuffer>()
    private val outputs = mutableMapOf<String, TensorBuffer>()

    init {
        cancellation.check()
        val options = CompiledModel.Options(Accelerator.CPU)
        // The thread count is half the processors, clamped to 1..4: 8 cores gives 4, 2 cores gives
        // 1, and 1 core gives 0, raised to 1.
        options.cpuOptions = CompiledModel.CpuOptions(
            Runtime.getRuntime().availableProcessors().div(2).coerceIn(1, 4),
        )
        model = CompiledModel.create(path.absolutePath, options)
        try {
            cancellation.check()
        } catch (error: Throwable) {
            model.close()
            throw error
        }
    }

    fun requireInput(name: String, shape: List<Int>, signature: String = "serving_default") {
        val layout = model.getInputTensorType(name, signature).layout
        // A null layout never equals the shape, so a tensor without layout details is rejected as
        // well.
        if (layout?.dimensions != shape) throw OfflineInferenceError.incompatibleModel
    }

    fun run(
        values: Map<String, Any>,
        outputNames: List<String>,
        cancellation: InferenceCancellation,
        signature: String = "serving_default",
    ): Map<String, TensorBuffer> {
        cancellation.check()
        val inputBuffers = linkedMapOf<String, TensorBuffer>()
        for ((name, value) in values) {
            val key = "$signature:$name"
            // Buffers are cached under "signature:name", so the same tensor name in two signatures
            // gets separate buffers.
            val buffer = inputs.getOrPut(key) { model.createInputBuffer(name, signature) }
            when (value) {
                is FloatArray -> buffer.writeFloat(value)
                is IntArray -> buffer.writeInt(value)
                is LongArray -> buffer.writeLong(value)
                else -> throw OfflineInferenceError.invalidInput
            }
            inputBuffers[name] = buffer
        }
        val outputBuffers = linkedMapOf<String, TensorBuffer>()
        for (name in outputNames) {
            val key = "$signature:$name"
            outputBuffers[name] = outputs.getOrPut(key) {
                model.createOutputBuffer(name, signature)
            }
        }
        // Only the inputs named in values are passed. Tensors left out of this call get no buffer.
        model.run(inputBuffers, outputBuffers, signature)
        cancellation.check()
        // These are the cached buffers themselves. The next run overwrites them and close frees
        // them, so callers must read them before either happens.
        return outputBuffers
    }

    override fun close() {
        inputs.values.forEach(TensorBuffer::close)
        outputs.values.forEach(TensorBuffer::close)
        inputs.clear()
        outputs.clear()
        model.close()
    }
}
