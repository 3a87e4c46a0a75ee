/*
 * Renders one grid cell by handing the item at the index, with the shared style controller, to
 * HighRateChineseDictationItem.
 */
package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class HighRateChineseDictationItemContent(
    private val items: List<*>,
    private val controller: HighRateMistakeStyle,
) {

    @Composable
    fun Content(scope: LazyGridItemScope, index: Int) {
        // The unchecked cast throws ClassCastException if the list holds another element type.
        val item = items[index] as HighRateChineseDictationDisplayItem
        HighRateChineseDictationItem(item = item, controller = controller)
    }
}
