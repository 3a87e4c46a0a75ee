/*
 * Serializable body for a paged practice-record list query, filtered by kid, date range and
 * subject codes.
 */
package com.tortetra.zalretia.record

import kotlinx.serialization.Serializable

@Serializable
internal data class PracticeRecordListRequestBody(
    val kidId: String,
    val specifiedDate: String = "",
    val planId: String = "",
    val startDate: String,
    val endDate: String,
    val subjects: List<Int>,
    val pageNum: Int,
    val pageSize: Int,
)
