/*
 * Wraps the practice-record list payload with success flag, code and message; missing JSON keys
 * decode to null defaults.
 */
package com.tortetra.zalretia.record

import kotlinx.serialization.Serializable

@Serializable
internal data class PracticeRecordListApiEnvelope(
    val success: Boolean? = null,
    val code: Int? = null,
    val msg: String? = null,
    val data: PracticeRecordListResponseData? = null
)
