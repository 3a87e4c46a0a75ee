/*
 * Looks up items[index] and returns whatever contentType yields for that item; out-of-range
 * indexes throw.
 */
package com.tortetra.zalretia.highrateerrandweak

class HighRateChineseDictationContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
