/*
 * Describes a subtype group of mistake items and its optional counts, read from serialized data.
 */
package com.tortetra.zalretia.record.detail

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding succeeds when any field is absent.
 */
@Serializable
data class PracticeRecordDetailSubGroup(
    val subType: String? = null,
    val subTypeName: String? = null,
    val mistakeCount: Int? = null,
    val mistakes: List<PracticeRecordDetailMistakeItem>? = null,
    val correctCount: Int? = null,
    val totalCount: Int? = null,
)
