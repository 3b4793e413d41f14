/*
 * Tracks the closeable objects a model session opens and finds model directories from an
 * id-to-path file map. close releases everything in reverse order of registration.
 */
package com.pritador.linguistic

import android.content.Context
import java.io.Closeable
import java.io.File

internal class ModelResources(
    val context: Context,
    private val files: Map<String, String>,
) : Closeable {
    private val owned = mutableListOf<Closeable>()

    fun <T : Closeable> own(resource: T): T {
        owned += resource
        return resource
    }

    /**
     * For a key "vad/model.tflite" mapped to "/data/x/vad/model.tflite", the relative part is
     * "model.tflite" and the result is "/data/x/vad". When several keys share the prefix, the
     * map's iteration order decides which one is used.
     */
    fun directory(id: String): File {
        val prefix = "$id/"
        val entry = files.entries.firstOrNull { it.key.startsWith(prefix) }
            ?: throw OfflineInferenceError.modelsRequired
        val relativeDirectory = entry.key.removePrefix(prefix)
        if (!entry.value.endsWith("/$relativeDirectory")) throw OfflineInferenceError.invalidInput
        return File(entry.value.dropLast(relativeDirectory.length + 1))
    }

    fun model(path: File, cancellation: InferenceCancellation): LiteRTModel {
        return own(LiteRTModel(path, cancellation))
    }

    override fun close() {
        // Resources opened later may depend on earlier ones, so they are closed first. A failed
        // close is ignored, so every resource is still attempted.
        owned.asReversed().forEach { runCatching { it.close() } }
        owned.clear()
    }
}
