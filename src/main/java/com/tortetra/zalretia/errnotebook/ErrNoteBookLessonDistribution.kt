/*
 * Serializable count for one lesson, keyed by textbook, unit and lesson; every field is nullable
 * and defaults to null.
 */
package com.tortetra.zalretia.errnotebook

import kotlinx.serialization.Serializable

@Serializable
data class ErrNoteBookLessonDistribution(
    val textbookId: String? = null,
    val textbookName: String? = null,
    val unitId: Int? = null,
    val lessonId: Int? = null,
    val courseName: String? = null,
    val count: Int? = null,
)
