package com.drarevik.pratices.ui.practice.chinese

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/** Bumps the restart counter, scrolls the pager to each emitted index and then syncs the ViewModel. */
internal class PageIndexCollector(
    private val state: PagerState,
    private val model: ChinesePracticeViewModel,
    private val restartVersion: MutableIntState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The counter is bumped even when the index is unchanged, so every emission counts as a
        // restart.
        restartVersion.intValue = restartVersion.intValue + 1
        state.scrollToPage(value)
        model.refreshCurrentQuestion()
    }
}
