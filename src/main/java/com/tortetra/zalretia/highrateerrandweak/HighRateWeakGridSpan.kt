/*
 * Converts an item-based span lambda into the index-based span function a lazy grid calls, reading
 * items[index] and running the lambda with the grid's own span scope.
 */
package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class HighRateWeakGridSpan(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
