package com.drarevik.pratices.ui.practice.chinese

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/** Suspends until the pager's current page equals the target index and returns it. */
internal class PagerSettledAwaiter(private val pagerState: PagerState, private val targetIndex: Int) {
    /**
     * Returns immediately if the pager is already there, and never completes if it never reaches
     * targetIndex.
     */
    suspend fun execute(): Int =
        snapshotFlow { pagerState.currentPage }.first { current -> current == targetIndex }

}
