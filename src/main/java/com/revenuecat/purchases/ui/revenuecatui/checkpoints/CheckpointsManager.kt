/*
 * Decides what a checkpoint does. Without a matched workflow the callback gets Continued at once.
 * With one, the offering goes to the custom presenter if one is set, or else to the default
 * paywall, whose dismissal reports Closed.
 */
package com.revenuecat.purchases.ui.revenuecatui.checkpoints

import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesException
import com.revenuecat.purchases.checkpoints.CheckpointResolution
import com.revenuecat.purchases.ui.revenuecatui.helpers.Logger

/**
 * Runs the checkpoints of one Purchases instance: a matched workflow's paywall is presented through
 * [paywallPresenter] when one is set, and through the SDK's own paywall otherwise.
 */
class CheckpointsManager {
    /**
     * Volatile, so a presenter set on one thread is seen by checkpoints started on another.
     */
    @Volatile
    var paywallPresenter: PaywallPresenter? = null

    fun checkpoint(
        purchases: Purchases,
        checkpointIdentifier: String,
        params: CheckpointParams?,
        callback: CheckpointPassedCallback,
    ) {
        // Any resolution other than MatchedWorkflow counts as nothing to show.
        val workflow = purchases.resolveCheckpoint(checkpointIdentifier) as? CheckpointResolution.MatchedWorkflow
            ?: return callback.onComplete(PaywallPresenter.Completion.Result.Continued)
        val presenter = paywallPresenter ?: return purchases.presentDefaultPaywall(workflow.offering) {
            callback.onComplete(PaywallPresenter.Completion.Result.Closed)
        }
        // Only PurchasesException is caught; any other exception from present reaches the caller.
        try {
            // A null params gives an empty variable map, and the presenter's result reaches the
            // callback unchanged.
            presenter.present(
                PaywallPresenter.Params(workflow.offering, checkpointIdentifier, params?.customVariables.orEmpty()),
            ) { result -> callback.onComplete(result) }
        } catch (error: PurchasesException) {
            // A presenter that cannot show the paywall leaves the user where they were.
            Logger.w("Couldn't present the paywall of checkpoint $checkpointIdentifier: ${error.message}")
            callback.onComplete(PaywallPresenter.Completion.Result.Closed)
        }
    }
}
