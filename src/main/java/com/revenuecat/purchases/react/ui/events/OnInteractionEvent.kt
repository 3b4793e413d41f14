package com.revenuecat.purchases.react.ui.events

import com.facebook.react.bridge.WritableMap
import com.revenuecat.purchases.react.ui.PaywallEventKey
import com.revenuecat.purchases.react.ui.PaywallEventName
import com.revenuecat.purchases.react.ui.RNPurchasesConverters

/**
 * Event for UI interactions within the Paywall.
 *
 * @param surfaceId React Native surface ID
 * @param viewTag React Native view tag for event routing
 * @param interaction Interaction data sent as the event data
 */
internal class OnInteractionEvent(
    surfaceId: Int,
    viewTag: Int,
    private val interaction: Map<String, Any>,
) : PaywallEvent<OnInteractionEvent>(surfaceId, viewTag) {

    override fun getPaywallEventName(): PaywallEventName = PaywallEventName.ON_INTERACTION

    /**
     * Empty because the interaction data is delivered through getEventData instead.
     */
    override fun getPayload(): Map<PaywallEventKey, Map<String, Any>> = emptyMap()

    /**
     * Builds the data from the interaction map alone, without the base event data, so the map is
     * the whole event body.
     */
    override fun getEventData(): WritableMap =
        RNPurchasesConverters.convertMapToWriteableMap(interaction)

    // Interaction events are never merged with each other
    override fun canCoalesce(): Boolean = false
}
