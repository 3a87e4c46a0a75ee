/*
 * Adapts an index-and-day lambda to index-only calls, passing the index and items[index].
 */
package com.drarevik.pratices.ui.record

class PracticeRecordSignCalendarNewItemLambda(
    val content: (index: Int, item: CalendarDay) -> Any?,
    val items: List<CalendarDay>
) : Function1<Int, Any?> {
    fun getItem(int: Int) = content.invoke(int, items[int])
    override fun invoke(int: Int) = getItem(int)
}
