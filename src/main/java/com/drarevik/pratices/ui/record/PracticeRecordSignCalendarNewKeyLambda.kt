package com.drarevik.pratices.ui.record

class PracticeRecordSignCalendarNewKeyLambda(
    val items: List<CalendarDay>
) : (Int) -> Any? {
    fun getKey(index: Int): Any? {
        // The item is read only for its index check; no value is derived from it
        items[index]
        // Every index gives a null key once the bounds check passes.
        return null
    }

    override fun invoke(index: Int): Any? {
        return getKey(index)
    }
}
