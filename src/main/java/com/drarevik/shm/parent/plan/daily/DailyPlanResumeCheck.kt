package com.drarevik.shm.parent.plan.daily

import androidx.lifecycle.Lifecycle

/**
 * Check if the state is at least resumed.
 */
private class DailyPlanResumeCheck : suspend (Lifecycle.State) -> Boolean {
    /**
     * RESUMED is the highest lifecycle state, so this is true only while resumed.
     */
    override suspend fun invoke(state: Lifecycle.State): Boolean {
        return state.isAtLeast(Lifecycle.State.RESUMED)
    }
}
