package com.revenuecat.purchases.ui.revenuecatui.checkpoints

import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.ui.revenuecatui.PaywallOptions

/**
 * Host of checkpoint-presented paywalls. Each call is identified by a [callId].
 */
internal interface CheckpointPresentationHost {
    /**
     * Returns the [PaywallOptions] to use for a checkpoint-presented paywall with this [callId].
     * [dismiss] receives whether the user navigated back.
     */
    fun paywallOptions(
        callId: String,
        dismiss: (navigatedBack: Boolean) -> Unit,
    ): PaywallOptions

    /**
     * Called when the presented paywall with this [callId] has finished.
     */
    fun onPresentationFinished(
        callId: String,
        navigatedBack: Boolean = false,
        finishPresentation: () -> Unit = {},
    )

    /**
     * Called when the presentation with this [callId] has failed with [error].
     */
    fun onPresentationFailed(callId: String, error: PurchasesError)
}
