/*
 * Maps each paywall event data field to its key string.
 */
package com.revenuecat.purchases.react.ui

/**
 * Keys of paywall event data.
 */
enum class PaywallEventKey(val key: String) {
    URL("url"),
}
