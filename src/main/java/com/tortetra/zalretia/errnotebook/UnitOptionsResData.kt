/*
 * Serializable unit option record whose nullable fields default to null, with two derived flags.
 */
package com.tortetra.zalretia.errnotebook

import kotlinx.serialization.Serializable

@Serializable
data class UnitOptionsResData(
    val grade: Int? = null,
    val semester: Int? = null,
    val label: String? = null,
    val textbookId: String? = null,
    val textbookName: String? = null,
    val currentTextbook: Boolean? = null,
    val isCurrentTextbook: Boolean? = null,
) {
    /**
     * True if either grade or semester is non-null.
     */
    val isCurriculumTextbook: Boolean
        get() = grade != null || semester != null

    /**
     * True if either current flag is true; null counts as false.
     */
    val isMarkedCurrentTextbook: Boolean
        get() = currentTextbook == true || isCurrentTextbook == true
}
