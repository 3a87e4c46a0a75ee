/*
 * Serializable textbook with a required id, plus a label and course list that default to empty.
 */
package com.tortetra.zalretia.errpractice

import kotlinx.serialization.Serializable

@Serializable
data class ErrPracticeTextbook(
    val textbookId: String,
    val label: String = "",
    val lessonList: List<ErrPracticeCourse> = emptyList()
)
