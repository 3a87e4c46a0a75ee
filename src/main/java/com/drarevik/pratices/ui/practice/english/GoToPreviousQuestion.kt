/*
 * Animates the pager back from the given page to the previous question.
 */
package com.drarevik.pratices.ui.practice.english

import androidx.compose.foundation.pager.PagerState

suspend fun goToPreviousQuestion(pagerState: PagerState, currentPage: Int) {
    pagerState.animateScrollToPage(currentPage - 1)
}
