/*
 * Builds a list item key from an index by passing that index and the item stored at it to key.
 */
package com.tortetra.zalretia.errpractice

private class ErrPracticeTextbookItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
