package com.drarevik.pratices.ui.practice.chinese

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Auto-advances to the next page when the pending trigger timestamp matches. */
internal class PageTimeCollector(
    private val model: ChinesePracticeViewModel,
    private val state: PagerState,
    private val scope: CoroutineScope,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Advances only when the ViewModel accepts this timestamp. The page being left is read
        // from currentIndex at emission time.
        if (model.consumePendingAutoNext(value)) {
            requestNextPageWithFlag(
                model = model,
                state = state,
                scope = scope,
                from = model.currentIndex.value,
                isAutoNext = true,
            )
        }
    }
}
