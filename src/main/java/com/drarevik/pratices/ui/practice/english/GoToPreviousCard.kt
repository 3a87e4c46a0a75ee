/*
 * Animates the pager back from the given page to the page before it.
 */
package com.drarevik.pratices.ui.practice.english

import androidx.compose.foundation.pager.PagerState

suspend fun goToPreviousCard(pagerState: PagerState, currentPage: Int) {
    pagerState.animateScrollToPage(currentPage - 1)
}
