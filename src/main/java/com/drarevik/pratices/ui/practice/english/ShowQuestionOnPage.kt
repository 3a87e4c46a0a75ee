/*
 * Shows the question at a pager index by passing the work to the view model's
 * autoSkipInvalidQuestion.
 */
package com.drarevik.pratices.ui.practice.english

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

fun showQuestionOnPage(
    viewModel: EnglishPracticeViewModel,
    index: Int,
    pagerState: PagerState,
    scope: CoroutineScope
) {
    // The pager state and coroutine scope are handed on unchanged.
    viewModel.autoSkipInvalidQuestion(index, pagerState, scope)
}
