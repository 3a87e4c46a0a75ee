/*
 * Pause-or-dispose effect result whose callback does nothing, so pausing or leaving composition
 * runs no work.
 */
package com.drarevik.shm.parent.plan.daily

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Pause dispose result.
 */
private class DailyPlanPauseDisposeResult(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}
