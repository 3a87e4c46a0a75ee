/*
 * Adapts a span lambda that needs both the index and the day to the scope-plus-index shape a lazy
 * grid span takes, looking the day up in items.
 */
package com.drarevik.pratices.ui.record

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class PracticeRecordSignCalendarNewSpanLambda(
    val span: LazyGridItemSpanScope.(index : Int, item : CalendarDay ) -> GridItemSpan,
    val items: List<CalendarDay>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    fun getSpan(scope: LazyGridItemSpanScope, int: Int) =
        span.invoke(scope, int, items[int])
    override fun invoke(scope: LazyGridItemSpanScope, int: Int) = getSpan(scope, int)
}
