/*
 * Loads a token vocabulary and a list of language codes from assets, checks their sizes, and
 * creates a native handle from a model file in the same asset folder. encode has native code split
 * text into byte pieces and maps each piece to its vocabulary index. decode does the reverse,
 * turning indices back into piece bytes that native code joins. Language codes map to IDs placed
 * directly after the vocabulary. close releases the native handle once.
 */
package com.pritador.linguistic

import android.content.res.AssetManager
import java.io.Closeable
import org.json.JSONArray

private const val vocabularySize = 128004
private const val languageCount = 100
private const val languageStart = vocabularySize

class Small100Tokenizer(assets: AssetManager) : Closeable {
    private val vocabulary: List<String>
    private val ids: Map<String, Int>
    private val languages: List<String>
    /**
     * Native tokenizer pointer; 0 means it has been released.
     */
    private var handle: Long

    init {
        vocabulary = JSONArray(
            assets.open("small100-tokenizer/vocabulary.json").bufferedReader().use { it.readText() },
        ).let { array ->
            List(array.length()) { array.getString(it) }
        }
        ids = vocabulary.withIndex().associate { (index, token) -> token to index }
        languages = JSONArray(
            assets.open("small100-tokenizer/languages.json").bufferedReader().use { it.readText() },
        ).let { array ->
            List(array.length()) { array.getString(it) }
        }
        // A smaller ids map reveals duplicate tokens, because associate keeps only the last index
        // for each repeated string.
        if (vocabulary.size != vocabularySize || ids.size != vocabulary.size || languages.size != languageCount) {
            throw OfflineInferenceError.incompatibleModel
        }
        val model = assets.open("small100-tokenizer/small100.spm.fb").use { it.readBytes() }
        handle = create(model)
    }

    fun languageID(language: String): Int {
        val index = languages.indexOf(language)
        if (index < 0) {
            throw OfflineInferenceError.languageUnsupported
        }
        // Example: the language at index 5 gets ID 128009, so valid IDs span 128004 through
        // 128103.
        return languageStart + index
    }

    // Unknown pieces map to token 3.
    fun encode(text: String): List<Int> = encodePieces(handle, text.encodeToByteArray())
        .map { ids[it.decodeToString()] ?: 3 }

    fun decode(tokens: List<Int>): String {
        // Language IDs lie outside vocabulary.indices, so any that reach decode are rejected here.
        if (tokens.any { it !in vocabulary.indices }) {
            throw OfflineInferenceError.incompatibleModel
        }
        // Special tokens (0..2) are dropped.
        return decodePieces(
            handle,
            tokens.filter { it > 2 }.map { vocabulary[it].encodeToByteArray() }.toTypedArray(),
        ).decodeToString()
    }

    override fun close() {
        // Zeroing the handle makes repeated close calls do nothing.
        if (handle != 0L) {
            destroy(handle)
            handle = 0L
        }
    }

    private external fun create(model: ByteArray): Long
    private external fun destroy(handle: Long)
    private external fun encodePieces(handle: Long, text: ByteArray): Array<ByteArray>
    private external fun decodePieces(handle: Long, pieces: Array<ByteArray>): ByteArray

    companion object {
        /**
         * Runs when the class is first used, before the constructor's call to create.
         */
        init {
            System.loadLibrary("linguistic_jni")
        }
    }
}
