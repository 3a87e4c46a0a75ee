/*
 * Animates the pager one page forward, staying on the last page when it is already there.
 */
package com.drarevik.pratices.ui.record

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToNextPage(pagerState: PagerState){
    val pageIndex = if (pagerState.currentPage < pagerState.pageCount - 1) pagerState.currentPage + 1 else pagerState.currentPage
    pagerState.animateScrollToPage(pageIndex)
}
