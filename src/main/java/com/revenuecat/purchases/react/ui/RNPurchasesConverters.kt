/*
 * Turns Kotlin maps and lists, nested to any depth, into React Native WritableMap and
 * WritableArray values, with its two functions recursing into each other.
 */
package com.revenuecat.purchases.react.ui

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

internal object RNPurchasesConverters {
    /**
     * Converts nested maps, lists and primitives into React Native maps and arrays; numbers become
     * doubles and any other value its text.
     */
    fun convertMapToWriteableMap(map: Map<String, *>): WritableMap {
        val result = Arguments.createMap()
        for ((key, value) in map) {
            // Every number becomes a double, so 12 is sent as 12.0. A nested map's keys are turned
            // to text, so a key 1 becomes "1", and two keys with the same text keep only the later
            // value.
            when (value) {
                null -> result.putNull(key)
                is Boolean -> result.putBoolean(key, value)
                is Number -> result.putDouble(key, value.toDouble())
                is Map<*, *> -> result.putMap(key, convertMapToWriteableMap(value.mapKeys { it.key.toString() }))
                is List<*> -> result.putArray(key, convertListToWriteableArray(value))
                else -> result.putString(key, value.toString())
            }
        }
        return result
    }

    /**
     * Keeps list order and allows mixed items, so listOf("cta", 2) becomes ["cta", 2.0]; null
     * items become nulls.
     */
    private fun convertListToWriteableArray(list: List<*>): WritableArray {
        val result = Arguments.createArray()
        for (value in list) {
            when (value) {
                null -> result.pushNull()
                is Boolean -> result.pushBoolean(value)
                is Number -> result.pushDouble(value.toDouble())
                is Map<*, *> -> result.pushMap(convertMapToWriteableMap(value.mapKeys { it.key.toString() }))
                is List<*> -> result.pushArray(convertListToWriteableArray(value))
                else -> result.pushString(value.toString())
            }
        }
        return result
    }
}
