/*
 * Decoded shape of the practice-record detail API reply, with status fields and a payload.
 */
package com.tortetra.zalretia.record.detail

import kotlinx.serialization.Serializable

/**
 * Null defaults let a reply that omits any of these keys still decode.
 */
@Serializable
internal data class PracticeRecordDetailApiEnvelope(
    val success: Boolean? = null,
    val code: Int? = null,
    val msg: String? = null,
    val data: PracticeRecordDetailResponseData? = null
)
