package com.drarevik.pratices.ui.practice.chinese

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Defines the work executed when the lifecycle pauses or the effect is disposed. */
class OnPauseDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
    private val model: ChinesePracticeViewModel,
) : LifecyclePauseOrDisposeEffectResult {
    /** Notifies the ViewModel that the host has paused or left composition. */
    override fun runPauseOrOnDisposeEffect() {
        // Runs both when the lifecycle pauses and when the effect leaves composition, so
        // onAppBackground covers either way out.
        model.pauseOnBackground()
    }
}
