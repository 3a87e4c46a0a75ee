/*
 * Draws the grid cell at an index as HighRateEnglishWordItem for that list entry, passing the same
 * controller to every cell.
 */
package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class HighRateEnglishWordItemContent(
    private val items: List<HighRateEnglishWordDisplayItem>,
    private val controller: HighRateMistakeStyle
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws, so the grid's item count must equal items.size.
        val item = items[index]
        HighRateEnglishWordItem(
            item = item,
            controller = controller)
    }
}
