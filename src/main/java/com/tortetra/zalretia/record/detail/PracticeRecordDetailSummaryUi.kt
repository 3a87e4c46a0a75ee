/*
 * Carries summary totals for display: total count, wrong count, and a Long duration.
 */
package com.tortetra.zalretia.record.detail

data class PracticeRecordDetailSummaryUi(
    val totalCount: Int,
    val wrongCount: Int,
    val durationMillis: Long
)
