/*
 * Holds one page of PracticeRecordDateGroupResponse items with page, hasNext and count; every
 * field is nullable and defaults to null.
 */
package com.tortetra.zalretia.record

import kotlinx.serialization.Serializable

@Serializable
data class PracticeRecordListPageResult(
    val page: Int? = null,
    val hasNext: Boolean? = null,
    val items: List<PracticeRecordDateGroupResponse>? = null,
    val count: Int? = null
)
