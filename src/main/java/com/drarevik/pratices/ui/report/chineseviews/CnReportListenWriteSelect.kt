package com.drarevik.pratices.ui.report.chineseviews

import com.drarevik.pratices.ui.report.PracticeReportViewModel
import kotlinx.coroutines.delay

// Clears the current selection after a short delay.
suspend fun selectAfterDelay(viewModel: PracticeReportViewModel) {
    // If the coroutine is cancelled during this wait, the index stays unchanged.
    delay(300)
    viewModel.currentIndex.value = -1
}
