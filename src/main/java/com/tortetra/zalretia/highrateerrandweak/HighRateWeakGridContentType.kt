/*
 * Looks up the item at a grid index and returns the content type that contentType gives it.
 */
package com.tortetra.zalretia.highrateerrandweak

private class HighRateWeakGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
