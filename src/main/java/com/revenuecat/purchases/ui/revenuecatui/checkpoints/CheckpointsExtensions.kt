package com.revenuecat.purchases.ui.revenuecatui.checkpoints

import com.revenuecat.purchases.Purchases

/**
 * Checkpoint that match the [checkpointIdentifier]. If the checkpoint should be shown, the appropriate paywall
 * will be launched. The completion block will be run for any of the following conditions:
 * - No paywall should be shown (checkpoint shouldn't be shown, or no purchase necessary)
 * - A purchase or restore has occurred, unlocking the user to "CheckpointPassed" entitlements
 * - The user cancelled the purchase from the paywall
 *
 * If the completion block changes UI, make sure to switch to the UI thread in your completion block.
 *
 * @param checkpointIdentifier Identifier of the checkpoint to run
 * @param params optional set of [CheckpointParams], containing additional data to be used by checkpoints
 * @param callback block to be called after the checkpoint paywall experience completes.
 */
fun Purchases.checkpoint(
    checkpointIdentifier: String,
    params: CheckpointParams?,
    callback: CheckpointPassedCallback
) {
    checkpointsManager.checkpoint(this, checkpointIdentifier, params, callback)
}

/**
 * Checkpoint that match the [checkpointIdentifier]. If the checkpoint should be shown, the appropriate paywall
 * will be launched. The completion block will be run for any of the following conditions:
 * - No paywall should be shown (checkpoint shouldn't be shown, or no purchase necessary)
 * - A purchase or restore has occurred, unlocking the user to "CheckpointPassed" entitlements
 * - The user cancelled the purchase from the paywall
 *
 * If the completion block changes UI, make sure to switch to the UI thread in your completion block.
 *
 * @param checkpointIdentifier Identifier of the checkpoint to run
 * @param callback block to be called after the checkpoint paywall experience completes.
 */
fun Purchases.checkpoint(
    checkpointIdentifier: String,
    callback: CheckpointPassedCallback
) = checkpoint(checkpointIdentifier, null, callback)

/**
 * Gets or sets a PaywallPresenter.
 *
 * A PaywallPresenter overrides the Paywall the SDK would present when testing checkpoints. You can pass custom variables to the creation of your view.
 */
var Purchases.paywallPresenter: PaywallPresenter?
    get() { return checkpointsManager.paywallPresenter }
    set(newPresenter) { checkpointsManager.paywallPresenter = newPresenter }

/**
 * Lazily creates one CheckpointsManager per Purchases instance, so a paywallPresenter set through
 * this accessor is seen by later checkpoint calls.
 */
val Purchases.checkpointsManager: CheckpointsManager
    get() = synchronized(this) {
        // Runs under the lock on this instance. Without it, two threads reading at once could each
        // create a manager, and one would be dropped along with any presenter set on it.
        var manager = this.internalCpManagerSlot as? CheckpointsManager
        // The slot also reads as null when it holds something other than a CheckpointsManager, and
        // that value is then replaced.
        if (manager == null) {
            manager = CheckpointsManager()
            this.internalCpManagerSlot = manager
        }
        manager
    }
