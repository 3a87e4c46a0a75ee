/*
 * Turns a per-item key function into an index-based one by reading items[index].
 */
package com.tortetra.zalretia.errnotebook

class TodayHeaderItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
