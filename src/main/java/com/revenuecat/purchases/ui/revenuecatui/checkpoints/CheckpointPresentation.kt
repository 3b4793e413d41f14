package com.revenuecat.purchases.ui.revenuecatui.checkpoints

import com.revenuecat.purchases.checkpoints.CheckpointResolution
import com.revenuecat.purchases.ui.revenuecatui.CustomVariableValue

/**
 * Holds a matched workflow and its custom variables.
 */
public class CheckpointPresentation(
    public val workflow: CheckpointResolution.MatchedWorkflow,
    public val customVariables: Map<String, CustomVariableValue>,
)
