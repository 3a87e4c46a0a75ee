/*
 * Serializable lesson reference holding textbook, unit and lesson ids, their names and pid.
 */
package com.tortetra.common.projectbase.model

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to these defaults, while explicit nulls stay null.
 */
@Serializable
data class LessonRef(
    val textbookId: String? = "",
    val unitId: Int? = 0,
    val lessonId: Int? = 0,
    val unitName: String? = "",
    val lessonName: String? = "",
    val textbookName: String? = "",
    val pid: String? = ""
)
