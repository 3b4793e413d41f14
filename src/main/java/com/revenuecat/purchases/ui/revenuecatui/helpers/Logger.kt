/*
 * Writes warnings to the Android log under the PaywallsUI tag.
 */
package com.revenuecat.purchases.ui.revenuecatui.helpers

import android.util.Log

internal object Logger {
    private const val TAG = "PaywallsUI"

    fun w(message: String) {
        Log.w(TAG, message)
    }
}
