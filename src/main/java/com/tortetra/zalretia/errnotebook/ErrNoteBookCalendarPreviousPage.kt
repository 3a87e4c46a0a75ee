/*
 * Animates the pager one page back, never going below page zero.
 */
package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPreviousPage(pagerState: PagerState) {
    pagerState.animateScrollToPage((pagerState.currentPage - 1).coerceAtLeast(0))
}
