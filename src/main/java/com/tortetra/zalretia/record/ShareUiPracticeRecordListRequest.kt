/*
 * Describes one practice record list query with request and version counters, kid, date filters,
 * paging, subject ids and a JSON payload.
 */
package com.tortetra.zalretia.record

data class ShareUiPracticeRecordListRequest(
    val type: ShareUiPracticeRecordListRequestType,
    val requestId: Long,
    val queryVersion: Long,
    val kidId: String,
    val specifiedDate: String = "",
    val planId: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val pageNum: Int,
    val pageSize: Int,
    val subjects: List<Int>,
    val payloadJson: String,
)
