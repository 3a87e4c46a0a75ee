/*
 * Animates the pager to pageIndex, so it must run in a coroutine.
 */
package com.drarevik.pratices.ui.record

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPage(pagerState: PagerState, pageIndex: Int) {
    pagerState.animateScrollToPage(pageIndex)
}
