/*
 * Common entry point for every offline model: an operation name plus a JSON payload, cancellable.
 */
package com.pritador.linguistic

import org.json.JSONObject

internal interface ModelAdapter {
    fun run(operation: String, payload: JSONObject, cancellation: InferenceCancellation): Any
}
