/*
 * Serializable response payload for a practice record; every field defaults to null when missing
 * from the input.
 */
package com.tortetra.zalretia.record.detail

import kotlinx.serialization.Serializable

@Serializable
internal data class PracticeRecordDetailResponseData(
    val totalCount: Int? = null,
    val wrongCount: Int? = null,
    val duration: Long? = null,
    val knowledgeGroupList: List<PracticeRecordDetailKnowledgeGroup>? = null,
)
