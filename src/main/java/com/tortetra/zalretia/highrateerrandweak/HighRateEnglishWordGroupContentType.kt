/*
 * Maps a grid index to its item and returns the content type that contentType gives that item.
 */
package com.tortetra.zalretia.highrateerrandweak

private class HighRateEnglishWordGroupContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
