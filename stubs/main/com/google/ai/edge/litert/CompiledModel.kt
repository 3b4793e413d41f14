// Stand-in for LiteRT's CompiledModel API (com.google.ai.edge.litert), a model runtime that no
// served package holds. A model file names one stand-in graph (StandInGraphs.kt) whose tensors have
// the shapes that the adapters require and whose outputs are computed from its inputs.
package com.google.ai.edge.litert

import java.io.File

enum class Accelerator { CPU, GPU, NPU }

class Layout(val dimensions: List<Int>)

class TensorType(val layout: Layout?)

enum class ElementType { FLOAT, INT, LONG }

class TensorSpec(val type: ElementType, val shape: List<Int>) {
  val count = shape.fold(1, Int::times)
}

/** Holds one tensor's values: floats, or ints and longs as longs. */
class TensorBuffer internal constructor(internal val spec: TensorSpec) : AutoCloseable {
  private var floats: FloatArray? = null
  private var longs: LongArray? = null

  private fun expect(type: ElementType, size: Int) =
    require(spec.type == type && size == spec.count) { "Expected ${spec.count} ${spec.type} values, got $size $type" }

  fun writeFloat(values: FloatArray) { expect(ElementType.FLOAT, values.size); floats = values.copyOf() }
  fun writeInt(values: IntArray) { expect(ElementType.INT, values.size); longs = LongArray(values.size) { values[it].toLong() } }
  fun writeLong(values: LongArray) { expect(ElementType.LONG, values.size); longs = values.copyOf() }

  fun readFloat(): FloatArray = checkNotNull(floats) { "No float values" }.copyOf()
  fun readLong(): LongArray = checkNotNull(longs) { "No integer values" }.copyOf()

  internal fun floats(): FloatArray = checkNotNull(floats) { "Input was not written" }
  internal fun longs(): LongArray = checkNotNull(longs) { "Input was not written" }

  internal fun set(values: Any) = when (values) {
    is FloatArray -> writeFloat(values)
    is LongArray -> writeLong(values)
    else -> throw IllegalArgumentException("Unsupported output")
  }

  override fun close() { floats = null; longs = null }
}

class CompiledModel private constructor(private val graph: StandInGraph) : AutoCloseable {
  class Options(val accelerator: Accelerator) {
    var cpuOptions: CpuOptions? = null
  }

  class CpuOptions(val numThreads: Int)

  private var closed = false

  private fun tensors(signature: String): StandInGraph {
    check(!closed) { "Model is closed" }
    require(signature == "serving_default") { "Unknown signature $signature" }
    return graph
  }

  private fun spec(specs: Map<String, TensorSpec>, name: String) =
    specs[name] ?: throw IllegalArgumentException("Unknown tensor $name")

  fun getInputTensorType(name: String, signature: String) =
    TensorType(Layout(spec(tensors(signature).inputs, name).shape))

  fun createInputBuffer(name: String, signature: String) = TensorBuffer(spec(tensors(signature).inputs, name))

  fun createOutputBuffer(name: String, signature: String) = TensorBuffer(spec(tensors(signature).outputs, name))

  fun run(inputs: Map<String, TensorBuffer>, outputs: Map<String, TensorBuffer>, signature: String) {
    val graph = tensors(signature)
    graph.inputs.keys.forEach { require(it in inputs) { "Input $it is missing" } }
    val results = graph.compute(inputs)
    outputs.forEach { (name, buffer) -> buffer.set(results[name] ?: throw IllegalArgumentException("Unknown output $name")) }
  }

  override fun close() { closed = true }

  companion object {
    /** The model file's first line is "litert-stand-in-graph <name>". */
    @JvmStatic
    fun create(path: String, options: Options): CompiledModel {
      val header = File(path).bufferedReader().use { it.readLine() }.orEmpty().split(' ')
      require(header.size == 2 && header[0] == "litert-stand-in-graph") { "Not a model file: $path" }
      return CompiledModel(StandInGraphs.named(header[1]) ?: throw IllegalArgumentException("Unknown graph ${header[1]}"))
    }
  }
}
