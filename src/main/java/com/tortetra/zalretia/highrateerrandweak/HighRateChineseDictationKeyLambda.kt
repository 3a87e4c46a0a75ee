/*
 * Returns the key the wrapped key function computes for items[index].
 */
package com.tortetra.zalretia.highrateerrandweak

class HighRateChineseDictationKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
