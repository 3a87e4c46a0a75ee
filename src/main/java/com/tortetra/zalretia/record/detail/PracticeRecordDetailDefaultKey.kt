/*
 * A row-to-key function that returns null for every row.
 */
package com.tortetra.zalretia.record.detail

internal class PracticeRecordDetailDefaultKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
