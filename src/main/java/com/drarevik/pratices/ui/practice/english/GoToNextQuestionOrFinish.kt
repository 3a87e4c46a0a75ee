/*
 * Moves the pager to the next question, or ends the practice on the last one.
 */
package com.drarevik.pratices.ui.practice.english

import androidx.compose.foundation.pager.PagerState

suspend fun goToNextQuestionOrFinish(
    viewModel: EnglishPracticeViewModel,
    pagerState: PagerState,
    currentPage: Int
) {
    // With five questions, page 4 calls onFinished instead of scrolling.
    if (currentPage == viewModel.questionList.size - 1) {
        viewModel.onFinished()
    } else {
        pagerState.animateScrollToPage(currentPage + 1)
    }
}
