/*
 * Ignores whatever item it receives and always returns null.
 */
package com.tortetra.zalretia.highrateerrandweak

object HighRateEnglishWordNullKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
