package com.tortetra.zalretia.plandetail

/**
 * Maps a lag level to a lag status: 0 normal, 1 light delay, 2 serious delay; null or any other
 * level gives null.
 */
fun resolvePlanProgressLagStatus(progressLagLevel: Int?): ShareUiPlanProgressLagStatus? =
    when (progressLagLevel) {
        0 -> ShareUiPlanProgressLagStatus.Normal
        1 -> ShareUiPlanProgressLagStatus.LightDelay
        2 -> ShareUiPlanProgressLagStatus.SeriousDelay
        else -> null
    }
