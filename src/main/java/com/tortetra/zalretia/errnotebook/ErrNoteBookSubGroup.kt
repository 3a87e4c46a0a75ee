package com.tortetra.zalretia.errnotebook

import kotlinx.serialization.Serializable

/**
 * 错题子分型组
 */
@Serializable
data class ErrNoteBookSubGroup(
    val subType: String? = null,
    val subTypeName: String? = null,
    val mistakeCount: Int? = null,
    val mistakes: List<ErrNoteBookMistakeItem>? = null
)
