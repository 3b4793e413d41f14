package com.revenuecat.purchases.react.ui.events

import com.revenuecat.purchases.react.ui.PaywallEventKey
import com.revenuecat.purchases.react.ui.PaywallEventName

/**
 * Event for web checkout openings in the Paywall.
 *
 * @param surfaceId React Native surface ID
 * @param viewTag React Native view tag for event routing
 */
internal class OnWebCheckoutOpenedEvent(
    surfaceId: Int,
    viewTag: Int,
) : PaywallEvent<OnWebCheckoutOpenedEvent>(surfaceId, viewTag) {

    override fun getPaywallEventName(): PaywallEventName = PaywallEventName.ON_WEB_CHECKOUT_OPENED

    /**
     * With an empty payload and no getEventData override, this event carries only what the base
     * class writes.
     */
    override fun getPayload(): Map<PaywallEventKey, Map<String, Any>> = emptyMap()
}
