package com.drarevik.pratices.ui.practice.chinese

import androidx.compose.foundation.pager.PagerState

/** Animates the pager to the target index. */
internal class PagerPositionReconciler(
    private val pagerState: PagerState,
    private val targetIndex: Int,
) {
    suspend fun execute() {
        // Suspends until the scroll animation finishes or the caller is cancelled.
        pagerState.animateScrollToPage(targetIndex)
    }
}
