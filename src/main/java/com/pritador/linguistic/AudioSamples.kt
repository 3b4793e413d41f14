/*
 * Converts audio between JSON Base64 text and float samples as 16-bit little-endian PCM. decode
 * turns a payload's "pcm" field into samples in [-1, 1), and encode turns samples back into Base64
 * text with no line breaks. Bad length, odd byte count or non-finite samples raise an
 * OfflineInferenceError.
 */
package com.pritador.linguistic

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.round
import org.json.JSONObject

internal object AudioSamples {
    fun decode(payload: JSONObject): FloatArray {
        val encoded = payload.getString("pcm")
        // Checking the text length before decoding bounds the work: 1,280,000 Base64 characters
        // decode to at most 960,000 bytes.
        if (encoded.length > 1_280_000) throw OfflineInferenceError.invalidInput
        val bytes = Base64.decode(encoded, Base64.DEFAULT)
        // An odd byte count cannot form whole 16-bit samples. The cap is 960,000 bytes, which is
        // 480,000 samples.
        if (bytes.size % 2 != 0 || bytes.size > 30 * 16_000 * 2) {
            throw OfflineInferenceError.invalidInput
        }
        val shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Dividing by 32,768 maps -32,768 to exactly -1.0 and 32,767 to about 0.99997.
        return FloatArray(bytes.size / 2) { shorts.short / 32_768f }
    }

    fun encode(samples: FloatArray): String {
        val output = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { sample ->
            if (!sample.isFinite()) throw OfflineInferenceError.incompatibleModel
            output.putShort(
                round(sample.coerceIn(-1f, 1f) * Short.MAX_VALUE)
                    .toInt()
                    .toShort(),
            )
        }
        return Base64.encodeToString(output.array(), Base64.NO_WRAP)
    }
}
