/*
 * Adapts a per-day lambda to take an index, passing items[index] to content.
 */
package com.drarevik.pratices.ui.record

class PracticeRecordSignCalendarContentLambda(
    val content: (item: CalendarDay) -> Any?,
    val items: List<CalendarDay>
) : Function1<Int, Any?> {
    fun getItem(int: Int) = content.invoke(items[int])
    override fun invoke(int: Int) = getItem(int)
}
