/*
 * Turns a per-item content-type function into an index-based one by reading items[index]. An index
 * outside the list throws.
 */
package com.tortetra.zalretia.errnotebook

class TodayHeaderItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
