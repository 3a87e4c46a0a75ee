/*
 * Adapts an item-based span function to the index-based form a lazy grid calls: the grid passes
 * its span scope and an index, and the item at that index is forwarded with the scope.
 */
package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class EnglishWordItemsSpanMapper(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
