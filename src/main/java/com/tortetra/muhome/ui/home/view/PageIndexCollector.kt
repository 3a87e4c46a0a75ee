/*
 * Forwards indices from ZNavigator's tab flow to the pager, jumping only to pages in range.
 */
package com.tortetra.muhome.ui.home.view

import androidx.compose.foundation.pager.PagerState
import com.tortetra.navigation.ZNavigator
import kotlinx.coroutines.flow.FlowCollector

internal class PageIndexCollector(
    private val pageState: PagerState
) : FlowCollector<Int?> {

    override suspend fun emit(value: Int?) {
        emitPageIndex(value)
    }

    private suspend fun emitPageIndex(index: Int?) {
        if (index != null) {
            if (index >= 0 && index < pageState.pageCount) {
                pageState.scrollToPage(index)
            }
            // Every non-null index is reset after handling, even one out of range.
            ZNavigator.resetTabIndex(index)
        }
    }
}
