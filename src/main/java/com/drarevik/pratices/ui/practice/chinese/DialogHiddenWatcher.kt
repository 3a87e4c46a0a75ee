package com.drarevik.pratices.ui.practice.chinese

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/** Waits until practice is no longer paused, then hides the countdown and starts the quiz. */
internal class DialogHiddenWatcher(private val viewModel: ChinesePracticeViewModel) {
    suspend fun execute() {
        // Suspends until paused is false. If it already is, first returns immediately and the quiz
        // starts.
        snapshotFlow { isDialogHidden(viewModel) }.first { isHidden -> isHidden }
        viewModel.countDownLottieVisible.value = false
        viewModel.startQuiz()
    }

    private fun isDialogHidden(model: ChinesePracticeViewModel): Boolean = !model.paused.value
}
