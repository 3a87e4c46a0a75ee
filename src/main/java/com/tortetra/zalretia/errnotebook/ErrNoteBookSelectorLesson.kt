/*
 * Serializable record identifying one lesson by unit, lesson and course name.
 */
package com.tortetra.zalretia.errnotebook

import kotlinx.serialization.Serializable

@Serializable
data class ErrNoteBookSelectorLesson(
    val unitId: Int,
    val lessonId: Int,
    val courseName: String,
)
