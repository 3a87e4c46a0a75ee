/*
 * Carries one practice-screen event with its type, category, child id and date range. The optional
 * textbook, unit, lesson, JSON and text fields default to empty strings or zero when left out.
 */
package com.tortetra.zalretia.errpractice

import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory

data class ShareUiErrPracticeEvent(
    val type: ShareUiErrPracticeEventType,
    val category: ShareUiErrNotebookCategory,
    val kidId: String,
    val startDate: String,
    val endDate: String,
    val textbookId: String = "",
    val unitId: Int = 0,
    val lessonId: Int = 0,
    val payloadJson: String = "",
    val title: String = "",
    val content: String = "",
    val itemJson: String = ""
) {
    /**
     * True only for StartPractice events.
     */
    val startPractice: Boolean
        get() = type == ShareUiErrPracticeEventType.StartPractice

    /**
     * The subject code is read from category.value.
     */
    val subject: Int
        get() = category.value
}
