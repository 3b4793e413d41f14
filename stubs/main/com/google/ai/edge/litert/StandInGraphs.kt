// Stand-in graphs for the LiteRT runtime stand-in: each declares its tensors with the shapes that
// the adapters require, and computes its outputs from its inputs by the plain formula given here.
//
// silero_vad:           level = min(1, rms(window) / 0.05); p = 0.3 * state[0] + 0.7 * level;
//                       output_0 = p, output_1 = the state, every entry p.
// parakeet_featurizer:  e[f] = ln(1e-6 + mean square of the masked samples of 160-sample frame f)
//                       for frames whose args_2 entry is set; output_1[f, b] = e[f];
//                       output_0[9 + f, 0] = e[f], output_0[9 + f, b > 0] = (e[f] - mean[b]) * args_4[b].
// parakeet_encoder:     8x subsampling: encoded frame t holds the loudest feature (bin 0) of input
//                       frames 9 + 8t .. 9 + 8t + 7 at 0 and the previous encoded frame's at 1;
//                       output_1 = ceil((args_1 - 9) / 8); caches pass through.
// parakeet_decoder:     passes the token on: output_0[0] = token, state[0] = token, cell unchanged.
// parakeet_joint:       a frame louder than ln(0.001) after a quieter one gives token
//                       100 + 40 * (level - ln(0.001)); anything else gives the blank 8192;
//                       the duration is always 1 frame.
// small100_encoder:     a copy model: position p holds id[p] * mask[p] at 0 and mask[p] at 1.
// small100_decoder:     at step s, the logits pick the source token after the language token
//                       (position s + 1), and </s> (2) past the source's end.
// supertonic_duration:  0.07 seconds per text token.
// supertonic_encoder:   embedding[c, t] = mask[t] * (((token[t] * (c + 1)) % 17) / 16 - 0.5).
// supertonic_vector:    steps the latent toward target[c, f] = embedding[c, f * tokens / frames]
//                       by 1 / (total - step) of the way, on the frames in the latent mask.
// supertonic_vocoder:   one 3072-sample tone per latent frame at 44.1 kHz, 150 + 300 * (latent[0, f] + 0.5) Hz
//                       with amplitude 0.2 + 0.2 * |latent[1, f]|; silent where the frame's latent is all zero.
package com.google.ai.edge.litert

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

internal class StandInGraph(
  val inputs: Map<String, TensorSpec>,
  val outputs: Map<String, TensorSpec>,
  val compute: (Map<String, TensorBuffer>) -> Map<String, Any>,
)

private fun f(vararg shape: Int) = TensorSpec(ElementType.FLOAT, shape.toList())
private fun i(vararg shape: Int) = TensorSpec(ElementType.INT, shape.toList())
private fun l(vararg shape: Int) = TensorSpec(ElementType.LONG, shape.toList())

private const val loudLevel = -6.907755f // ln(0.001)

internal object StandInGraphs {
  fun named(name: String): StandInGraph? = when (name) {
    "silero_vad" -> StandInGraph(mapOf("args_0" to f(1, 1, 512), "args_1" to f(1, 320)),
      mapOf("output_0" to f(1, 1), "output_1" to f(1, 320))) { input ->
      val window = input.getValue("args_0").floats()
      val level = min(1f, sqrt(window.fold(0f) { sum, x -> sum + x * x } / window.size) / 0.05f)
      val p = 0.3f * input.getValue("args_1").floats()[0] + 0.7f * level
      mapOf("output_0" to floatArrayOf(p), "output_1" to FloatArray(320) { p })
    }
    "parakeet_featurizer" -> StandInGraph(
      mapOf("args_0" to f(1, 121_600), "args_1" to f(1, 121_600), "args_2" to f(1, 760), "args_3" to f(128),
        "args_4" to f(128), "args_5" to f(1_152), "args_6" to f(1)),
      mapOf("output_0" to f(1, 769, 128), "output_1" to f(1, 760, 128))) { input ->
      val audio = input.getValue("args_0").floats(); val mask = input.getValue("args_1").floats()
      val frames = input.getValue("args_2").floats(); val mean = input.getValue("args_3").floats()
      val scale = input.getValue("args_4").floats()
      val raw = FloatArray(760 * 128); val features = FloatArray(769 * 128)
      for (frame in 0 until 760) {
        if (frames[frame] <= 0f) continue
        var energy = 0.0
        for (n in frame * 160 until frame * 160 + 160) energy += (audio[n] * mask[n]).let { it * it }
        val e = ln(1e-6 + energy / 160).toFloat()
        for (bin in 0 until 128) {
          raw[frame * 128 + bin] = e
          features[(9 + frame) * 128 + bin] = if (bin == 0) e else (e - mean[bin]) * scale[bin]
        }
      }
      mapOf("output_0" to features, "output_1" to raw)
    }
    "parakeet_encoder" -> StandInGraph(
      mapOf("args_0" to f(1, 769, 128), "args_1" to l(1), "args_2" to f(4_669_440), "args_3" to f(98_304), "args_4" to l(1)),
      mapOf("output_0" to f(1, 95, 1_024), "output_1" to l(1), "output_2" to f(4_669_440), "output_3" to f(98_304),
        "output_4" to l(1))) { input ->
      val features = input.getValue("args_0").floats()
      val frames = (input.getValue("args_1").longs()[0] - 9).toInt().coerceIn(0, 760)
      val length = min(95, ceil(frames / 8.0).toInt())
      val encoded = FloatArray(95 * 1_024)
      var previous = ln(1e-6f)
      for (t in 0 until length) {
        val level = (8 * t until min(frames, 8 * t + 8)).maxOf { features[(9 + it) * 128] }
        encoded[t * 1_024] = level; encoded[t * 1_024 + 1] = previous; previous = level
      }
      mapOf("output_0" to encoded, "output_1" to longArrayOf(length.toLong()),
        "output_2" to input.getValue("args_2").floats(), "output_3" to input.getValue("args_3").floats(),
        "output_4" to input.getValue("args_4").longs())
    }
    "parakeet_decoder" -> StandInGraph(mapOf("args_0" to l(1, 1), "args_1" to f(2, 1, 640), "args_2" to f(2, 1, 640)),
      mapOf("output_0" to f(1, 1, 640), "output_1" to f(2, 1, 640), "output_2" to f(2, 1, 640))) { input ->
      val token = input.getValue("args_0").longs()[0].toFloat()
      val hidden = input.getValue("args_1").floats().also { it[0] = token }
      mapOf("output_0" to FloatArray(640).also { it[0] = token }, "output_1" to hidden,
        "output_2" to input.getValue("args_2").floats())
    }
    "parakeet_joint" -> StandInGraph(mapOf("args_0" to f(1, 1, 1_024), "args_1" to f(1, 1, 640)),
      mapOf("output_0" to f(1, 1, 1, 8_198))) { input ->
      val frame = input.getValue("args_0").floats()
      val token = if (frame[0] > loudLevel && frame[1] <= loudLevel) 100 + (40 * (frame[0] - loudLevel)).toInt() else 8_192
      mapOf("output_0" to FloatArray(8_198).also { it[min(token, 8_192)] = 1f; it[8_194] = 1f })
    }
    "small100_encoder" -> StandInGraph(mapOf("args_0" to i(1, 128), "args_1" to i(1, 128)), mapOf("output_0" to f(1, 128, 1_024))) { input ->
      val ids = input.getValue("args_0").longs(); val mask = input.getValue("args_1").longs()
      mapOf("output_0" to FloatArray(128 * 1_024).also { out ->
        for (p in 0 until 128) { out[p * 1_024] = (ids[p] * mask[p]).toFloat(); out[p * 1_024 + 1] = mask[p].toFloat() }
      })
    }
    "small100_decoder" -> StandInGraph(
      mapOf("args_0" to i(1, 128), "args_1" to i(1, 128), "args_2" to f(1, 128, 1_024), "args_3" to i(1, 128), "args_4" to i(1)),
      mapOf("output_0" to f(1, 1, 128_112))) { input ->
      val encoded = input.getValue("args_2").floats(); val position = input.getValue("args_4").longs()[0].toInt() + 1
      val token = if (position < 128 && encoded[position * 1_024 + 1] > 0f) encoded[position * 1_024].toInt() else 2
      mapOf("output_0" to FloatArray(128_112).also { it[token] = 1f })
    }
    "supertonic_duration" -> StandInGraph(mapOf("args_0" to l(1, 128), "args_1" to f(1, 1, 128), "args_2" to f(1, 1, 128)),
      mapOf("output_0" to f(1))) { input ->
      mapOf("output_0" to floatArrayOf(0.07f * input.getValue("args_2").floats().sum()))
    }
    "supertonic_encoder" -> StandInGraph(mapOf("args_0" to l(1, 128), "args_1" to f(1, 50, 256), "args_2" to f(1, 1, 128)),
      mapOf("output_0" to f(1, 144, 128))) { input ->
      val tokens = input.getValue("args_0").longs(); val mask = input.getValue("args_2").floats()
      mapOf("output_0" to FloatArray(144 * 128) { val c = it / 128; val t = it % 128
        mask[t] * (((tokens[t] * (c + 1)) % 17) / 16f - 0.5f) })
    }
    "supertonic_vector" -> StandInGraph(
      mapOf("args_0" to f(1, 144, 128), "args_1" to f(1, 144, 128), "args_2" to f(1, 50, 256), "args_3" to f(1, 1, 128),
        "args_4" to f(1, 1, 128), "args_5" to f(1), "args_6" to f(1)),
      mapOf("output_0" to f(1, 144, 128))) { input ->
      val latent = input.getValue("args_0").floats(); val embedding = input.getValue("args_1").floats()
      val latentMask = input.getValue("args_3").floats(); val frames = latentMask.sum().toInt()
      val tokens = input.getValue("args_4").floats().sum().toInt()
      val fraction = 1f / (input.getValue("args_6").floats()[0] - input.getValue("args_5").floats()[0])
      mapOf("output_0" to FloatArray(144 * 128) { val c = it / 128; val frame = it % 128
        if (latentMask[frame] <= 0f) 0f
        else latent[it] + (embedding[c * 128 + frame * tokens / frames] - latent[it]) * fraction })
    }
    "supertonic_vocoder" -> StandInGraph(mapOf("args_0" to f(1, 144, 128)), mapOf("output_0" to f(1, 128 * 3_072))) { input ->
      val latent = input.getValue("args_0").floats(); val audio = FloatArray(128 * 3_072); var phase = 0.0
      for (frame in 0 until 128) {
        if ((0 until 144).all { latent[it * 128 + frame] == 0f }) continue
        val step = 2 * PI * (150 + 300 * (latent[frame] + 0.5)) / 44_100
        val amplitude = 0.2f + 0.2f * abs(latent[128 + frame])
        for (n in frame * 3_072 until frame * 3_072 + 3_072) { phase += step; audio[n] = amplitude * sin(phase).toFloat() }
      }
      mapOf("output_0" to audio)
    }
    else -> null
  }
}
