/*
 * Holds the request id, query version and page number of a pending list request.
 */
package com.tortetra.zalretia.record

internal data class PracticeRecordPendingRequest(
    val requestId: Long,
    val queryVersion: Long,
    val pageNum: Int,
)
