/*
 * Serializable date group whose null defaults let decoding tolerate missing dateLabel or records
 * keys.
 */
package com.tortetra.zalretia.record

import kotlinx.serialization.Serializable

@Serializable
data class PracticeRecordDateGroupResponse(
    val dateLabel: String? = null,
    val records: List<PracticeRecordItemResponse>? = null
)
