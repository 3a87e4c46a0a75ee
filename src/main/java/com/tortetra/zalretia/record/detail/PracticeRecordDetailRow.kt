/*
 * Closed set of detail list rows: one summary row or a wrapped section.
 */
package com.tortetra.zalretia.record.detail

internal sealed interface PracticeRecordDetailRow {
    data object Summary : PracticeRecordDetailRow
    data class Section(val section: PracticeRecordDetailSectionUi) : PracticeRecordDetailRow
}
