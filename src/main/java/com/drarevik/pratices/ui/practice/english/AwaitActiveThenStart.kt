package com.drarevik.pratices.ui.practice.english

import kotlinx.coroutines.delay

suspend fun awaitActiveThenStart(viewModel: EnglishPracticeViewModel) {
    delay(500)
    // Only start when the view model reports it became active
    if (!viewModel.awaitActiveFlow()) return
    // Hidden only after the active check passes; otherwise the countdown stays visible.
    viewModel.countDownLottieVisible.value = false
    viewModel.startQuiz()
}
