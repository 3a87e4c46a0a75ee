/*
 * Adapts a span lambda that needs only the day to the scope-plus-index shape a lazy grid span
 * takes, and an index outside items throws.
 */
package com.drarevik.pratices.ui.record

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class PracticeRecordSignCalendarSpanLambda(
    val span: LazyGridItemSpanScope.(item: CalendarDay) -> GridItemSpan,
    val items: List<CalendarDay>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    fun getSpan(scope: LazyGridItemSpanScope, int: Int) =
        span.invoke(scope, items[int])
    override fun invoke(scope: LazyGridItemSpanScope, int: Int) = getSpan(scope, int)
}
