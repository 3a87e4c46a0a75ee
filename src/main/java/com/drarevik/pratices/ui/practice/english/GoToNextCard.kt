/*
 * Animates the pager forward from the given page to the next page.
 */
package com.drarevik.pratices.ui.practice.english

import androidx.compose.foundation.pager.PagerState

suspend fun goToNextCard(pagerState: PagerState, currentPage: Int) {
    pagerState.animateScrollToPage(currentPage + 1)
}
