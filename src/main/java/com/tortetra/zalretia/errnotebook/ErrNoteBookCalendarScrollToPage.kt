/*
 * Animates the pager to the given page index, passing it through unchanged.
 */
package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPage(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
