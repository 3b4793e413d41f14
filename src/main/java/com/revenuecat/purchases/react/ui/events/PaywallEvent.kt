/*
 * Gives paywall view events their React Native name and data. Subclasses supply an enum name and a
 * payload, and the base class turns the payload into a WritableMap.
 */
package com.revenuecat.purchases.react.ui.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.revenuecat.purchases.react.ui.PaywallEventKey
import com.revenuecat.purchases.react.ui.PaywallEventName
import com.revenuecat.purchases.react.ui.RNPurchasesConverters

/**
 * Base of the paywall view events: the event name comes from [getPaywallEventName], and the data
 * holds each [getPayload] entry under its key.
 */
internal abstract class PaywallEvent<T : PaywallEvent<T>>(
    surfaceId: Int,
    viewTag: Int,
) : Event<T>(surfaceId, viewTag) {

    abstract fun getPaywallEventName(): PaywallEventName

    abstract fun getPayload(): Map<PaywallEventKey, Map<String, Any>>

    override fun getEventName(): String = getPaywallEventName().eventName

    override fun getEventData(): WritableMap {
        val data = Arguments.createMap()
        // Each payload entry becomes one nested map under its key string, so URL with {a: 1} gives
        // {"url": {"a": 1.0}}.
        getPayload().forEach { (key, value) -> data.putMap(key.key, RNPurchasesConverters.convertMapToWriteableMap(value)) }
        return data
    }
}
