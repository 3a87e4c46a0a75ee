/*
 * Serializable poem display fields decoded from JSON; every field may be absent and defaults to
 * null, with two snake_case key mappings.
 */
package com.tortetra.zalretia.errnotebook

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ErrNoteBookPoetryDisplayText(
    val author: String? = null,
    val content: String? = null,
    val dynasty: String? = null,
    @SerialName("poetry_name")
    val poetryName: String? = null,
    @SerialName("poetry_name_full")
    val poetryNameFull: String? = null
)
