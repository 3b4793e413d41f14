/*
 * Paywall view events; PaywallEvent reports eventName as the name React Native dispatches them
 * under.
 */
package com.revenuecat.purchases.react.ui

/**
 * Paywall view events, each with the name that React Native dispatches it under.
 */
enum class PaywallEventName(val eventName: String) {
    ON_INTERACTION("onInteraction"),
    ON_URL_OPENED("onUrlOpened"),
    ON_WEB_CHECKOUT_OPENED("onWebCheckoutOpened"),
}
