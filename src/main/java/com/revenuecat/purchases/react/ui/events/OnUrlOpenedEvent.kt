package com.revenuecat.purchases.react.ui.events

import com.facebook.react.bridge.WritableMap
import com.revenuecat.purchases.react.ui.PaywallEventKey
import com.revenuecat.purchases.react.ui.PaywallEventName

/**
 * Event for URL opening actions in the Paywall.
 *
 * @param surfaceId React Native surface ID
 * @param viewTag React Native view tag for event routing
 * @param url The opened URL
 */
internal class OnUrlOpenedEvent(
    surfaceId: Int,
    viewTag: Int,
    private val url: String,
) : PaywallEvent<OnUrlOpenedEvent>(surfaceId, viewTag) {

    override fun getPaywallEventName(): PaywallEventName = PaywallEventName.ON_URL_OPENED

    override fun getPayload(): Map<PaywallEventKey, Map<String, Any>> = emptyMap()

    override fun getEventData(): WritableMap {
        // Extends the base event data instead of replacing it. The URL is added on top, replacing
        // any entry already under the same key.
        return super.getEventData().apply {
            putString(PaywallEventKey.URL.key, url)
        }
    }
}
