// Stand-in for React Native's argument maps and arrays (react-android's WritableNativeMap needs the
// device runtime): plain Java collections with the members that this project calls.
package com.facebook.react.bridge

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only these reads are declared here, while React Native's ReadableMap also has getInt, getArray,
 * getType and other members, so code that calls those will not compile against this stub.
 */
interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun isNull(name: String): Boolean
  fun getBoolean(name: String): Boolean
  fun getDouble(name: String): Double
  fun getString(name: String): String?
  fun getMap(name: String): ReadableMap?
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putBoolean(key: String, value: Boolean)
  fun putDouble(key: String, value: Double)
  fun putNull(key: String)
  fun putMap(key: String, value: ReadableMap?)
  fun putArray(key: String, value: WritableArray?)
}

interface WritableArray {
  fun pushString(value: String?)
  fun pushBoolean(value: Boolean)
  fun pushDouble(value: Double)
  fun pushNull()
  fun pushMap(value: ReadableMap?)
  fun pushArray(value: WritableArray?)
  fun toArrayList(): ArrayList<Any?>
}

object Arguments {
  /**
   * React Native's Arguments.createMap and createArray give native-backed WritableNativeMap and
   * WritableNativeArray objects; here they give plain Java collections that work without the
   * device runtime.
   */
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}

/** Converts a stored value the way React Native hands it to Java: nested maps and arrays as collections. */
private fun plain(value: Any?): Any? = when (value) {
  is ReadableMap -> value.toHashMap()
  is WritableArray -> value.toArrayList()
  else -> value
}

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  private fun value(name: String): Any? =
    if (values.containsKey(name)) values[name] else throw NoSuchElementException("No key $name")

  override fun hasKey(name: String) = values.containsKey(name)
  override fun isNull(name: String) = values[name] == null
  override fun getBoolean(name: String) = value(name) as Boolean
  override fun getDouble(name: String) = (value(name) as Number).toDouble()
  override fun getString(name: String) = values[name] as String?
  override fun getMap(name: String) = values[name] as ReadableMap?
  override fun toHashMap() = HashMap(values.mapValues { plain(it.value) })
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putNull(key: String) { values[key] = null }
  override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
  override fun putArray(key: String, value: WritableArray?) { values[key] = value }
  override fun toString() = JSONObject(toHashMap()).toString()
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun pushString(value: String?) { values += value }
  override fun pushBoolean(value: Boolean) { values += value }
  override fun pushDouble(value: Double) { values += value }
  override fun pushNull() { values += null }
  override fun pushMap(value: ReadableMap?) { values += value }
  override fun pushArray(value: WritableArray?) { values += value }
  override fun toArrayList() = ArrayList(values.map(::plain))
  override fun toString() = JSONArray(toArrayList()).toString()
}
