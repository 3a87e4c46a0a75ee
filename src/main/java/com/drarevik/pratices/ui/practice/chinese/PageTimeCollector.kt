package com.drarevik.pratices.ui.practice.chinese

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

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

/**
 * Moves to the page after [from] when it is still the shown question; an auto-next does not clear
 * the user's pause.
 */
internal fun requestNextPageWithFlag(
    model: ChinesePracticeViewModel,
    state: PagerState,
    scope: CoroutineScope,
    from: Int,
    isAutoNext: Boolean,
) {
    if (from != model.currentIndex.intValue || state.currentPage != from) return
    scope.launch { model.goToNextPage(state, isAutoNext) }
}
