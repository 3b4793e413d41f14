package com.revenuecat.purchases.ui.revenuecatui

/**
 * Options of a presented paywall; [dismissRequest] is called when the paywall asks to be closed.
 */
class PaywallOptions(val dismissRequest: () -> Unit)
