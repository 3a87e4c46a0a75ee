/*
 * Immutable course choice holding textbook, unit and lesson ids plus a label; equality compares
 * all four.
 */
package com.tortetra.zalretia.errpractice

data class ErrPracticeCourseOption(
    val textbookId: String,
    val unitId: Int,
    val lessonId: Int,
    val label: String,
)
