// Stand-in for the billing SDK core's checkpoint resolution: whether a checkpoint matches a
// workflow, and which offering that workflow shows.
package com.revenuecat.purchases.checkpoints

import com.revenuecat.purchases.Offering

sealed class CheckpointResolution {
  object NoMatch : CheckpointResolution()

  class MatchedWorkflow(val workflowIdentifier: String, val offering: Offering) : CheckpointResolution()
}
