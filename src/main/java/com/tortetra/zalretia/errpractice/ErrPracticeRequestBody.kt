/*
 * Serializable request payload: kid, subject, date range and optional textbook, unit and lesson
 * filters; missing optional fields decode to their defaults.
 */
package com.tortetra.zalretia.errpractice

import kotlinx.serialization.Serializable

@Serializable
data class ErrPracticeRequestBody(
    val kidId: String,
    val subject: Int,
    val startDate: String,
    val endDate: String,
    val textbookId: String? = null,
    val unitId: Int? = null,
    val lessonId: Int? = null,
    val startPractice: Boolean = false
)
