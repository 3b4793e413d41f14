// Stand-in for the billing SDK core that the paywall pieces sit on; billing is not rebuilt. It
// answers unpaid: a checkpoint that has a workflow matches it, with its offering, unless a test's
// own call marks the entitlement active; its own paywall closes without a purchase.
package com.revenuecat.purchases

import com.revenuecat.purchases.checkpoints.CheckpointResolution

data class Offering(val identifier: String)

data class PurchasesError(val message: String)

class PurchasesException(val error: PurchasesError) : Exception(error.message)

class Purchases(private val workflows: Map<String, Offering> = emptyMap()) {
  /** Holds the paywall UI's per-instance checkpoint manager. */
  var internalCpManagerSlot: Any? = null

  @Volatile private var entitlementActive = false

  /** For tests only: the stand-in never grants an entitlement by itself. */
  fun markEntitlementActiveForTesting() {
    entitlementActive = true
  }

  fun resolveCheckpoint(checkpointIdentifier: String): CheckpointResolution {
    val offering = workflows[checkpointIdentifier]
    return if (entitlementActive || offering == null) CheckpointResolution.NoMatch
    else CheckpointResolution.MatchedWorkflow(checkpointIdentifier, offering)
  }

  /** The stand-in's own paywall shows nothing and closes unpaid. */
  fun presentDefaultPaywall(offering: Offering, onClosed: () -> Unit) = onClosed()
}
