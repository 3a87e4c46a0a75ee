/*
 * Holds one practice record for display, where only subjectId may be null.
 */
package com.tortetra.zalretia.record

data class PracticeRecordItemUi(
    val sessionId: String,
    val time: String,
    val subjectId: Int?,
    val subjectName: String,
    val sessionTypeName: String,
    val totalCount: Int,
    val correctCount: Int
)
