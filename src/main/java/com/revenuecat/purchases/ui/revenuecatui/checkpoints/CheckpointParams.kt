/*
 * Carries the custom variables for a checkpoint, and the callback that gets its result.
 */
package com.revenuecat.purchases.ui.revenuecatui.checkpoints

import com.revenuecat.purchases.ui.revenuecatui.CustomVariableValue

/**
 * Additional data for a checkpoint: the custom variables handed to the paywall it presents.
 */
class CheckpointParams(val customVariables: Map<String, CustomVariableValue> = emptyMap())

/**
 * Called once the checkpoint's paywall experience completes, with the presenter's result, or
 * [PaywallPresenter.Completion.Result.Continued] when no paywall had to be shown.
 */
fun interface CheckpointPassedCallback {
    /**
     * Receives Continued, Closed or whatever result the presenter completes with.
     */
    fun onComplete(result: PaywallPresenter.Completion.Result)
}
