/*
 * Adapts an item-based span function to an index-based one by fetching items[index] and passing
 * it, with the unchanged span scope, to span.
 */
package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class HighRateChineseDictationSpanLambda(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
