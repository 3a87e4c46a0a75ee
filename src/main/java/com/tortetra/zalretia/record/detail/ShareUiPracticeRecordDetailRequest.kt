/*
 * Request for record details; every field must be given, since none has a default.
 */
package com.tortetra.zalretia.record.detail

data class ShareUiPracticeRecordDetailRequest(
    val type: ShareUiPracticeRecordDetailRequestType,
    val requestId: Long,
    val kidId: String,
    val subject: Int,
    val sessionId: String,
    val payloadJson: String,
)
