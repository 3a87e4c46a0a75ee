package com.drarevik.pratices.ui.report

/**
 * Maps a list index to the content type that [mapper] computes for the item at that index.
 */
class ContentTypeAtMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<ReportListItem>
) : (Any?) -> Any? {
    fun getItemAt(i: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException before mapper runs.
        return mapper(items[i])
    }

    override fun invoke(index: Any?): Any? {
        // A non-Number argument makes the cast throw.
        return getItemAt((index as Number).toInt())
    }
}
