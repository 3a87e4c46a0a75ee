/*
 * Adapts a three-argument span lambda into the (scope, index) form by looking up the item at that
 * index.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ErrBookWeaknessSpanOf(
    private val content: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span choice is left entirely to content, which sees the scope, index and item; indices
     * outside the list throw.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = content(scope, index, items[index])
}
