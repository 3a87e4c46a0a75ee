/*
 * Supplies the pause-or-dispose step of a Compose resume/pause lifecycle effect. When the screen
 * pauses or the effect leaves composition, it calls the view model's pauseInBackground.
 */
package com.drarevik.pratices.ui.practice.english

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class PauseOrDisposeResult(
    val lifecycleOwner: LifecycleResumePauseEffectScope,
    val viewModel: EnglishPracticeViewModel
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        viewModel.pauseInBackground()
    }
}
