/*
 * Turns a per-row key function into a lookup by list index that always yields a non-null key.
 */
package com.tortetra.zalretia.record.detail

internal class PracticeRecordDetailItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<PracticeRecordDetailRow>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
