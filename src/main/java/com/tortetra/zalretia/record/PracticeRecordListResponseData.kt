/*
 * Serializable response holding one page of practice records; pageResult is null when the field is
 * absent.
 */
package com.tortetra.zalretia.record

import kotlinx.serialization.Serializable

@Serializable
internal data class PracticeRecordListResponseData(
    val pageResult: PracticeRecordListPageResult? = null,
)
