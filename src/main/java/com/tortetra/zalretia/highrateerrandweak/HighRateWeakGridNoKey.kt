/*
 * Returns null for every item, fitting wherever a nullable per-item key function is expected.
 */
package com.tortetra.zalretia.highrateerrandweak

private object HighRateWeakGridNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
