/*
 * Adapts a key function of index and item into a key lookup by index alone.
 */
package com.tortetra.zalretia.plandetail

internal class ErrOrWeaksPlanDetailRangeKey(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(index, items[index])
    }
}
