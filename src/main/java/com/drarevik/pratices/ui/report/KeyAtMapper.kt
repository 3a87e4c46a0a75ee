package com.drarevik.pratices.ui.report

/**
 * Maps a list index to the key that [mapper] computes for the item at that index.
 */
class KeyAtMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<ReportListItem>
) : (Any?) -> Any? {
    fun getItemAt(i: Int): Any? {
        return mapper(items[i])
    }

    override fun invoke(index: Any?): Any? {
        // The argument must be a Number or the cast throws; fractional values truncate toward
        // zero.
        return getItemAt((index as Number).toInt())
    }
}
