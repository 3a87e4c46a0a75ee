/*
 * Animates the pager one page forward and stays on the last page if it is already there.
 */
package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage((pagerState.currentPage + 1).coerceAtMost(pagerState.pageCount - 1))
}
