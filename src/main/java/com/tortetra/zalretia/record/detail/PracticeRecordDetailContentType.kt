/*
 * Turns a per-row content-type function into a lookup by list index.
 */
package com.tortetra.zalretia.record.detail

internal class PracticeRecordDetailContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<PracticeRecordDetailRow>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
