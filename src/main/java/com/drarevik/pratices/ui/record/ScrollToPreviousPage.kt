/*
 * Animates the pager one page back, stopping at page 0 so the index never goes negative.
 */
package com.drarevik.pratices.ui.record

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPreviousPage(pagerState: PagerState){
    val pageIndex = if (pagerState.currentPage > 0) pagerState.currentPage - 1 else 0
    pagerState.animateScrollToPage(pageIndex)
}
