/*
 * Gives each grid index the key that key computes for the item stored there.
 */
package com.tortetra.zalretia.highrateerrandweak

private class HighRateWeakGridKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
