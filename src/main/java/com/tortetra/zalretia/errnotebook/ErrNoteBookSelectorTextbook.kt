package com.tortetra.zalretia.errnotebook

import kotlinx.serialization.Serializable

/**
 * Grade, semester and textbookName default to null, so encoded input may leave them out and still
 * decode.
 */
@Serializable
data class ErrNoteBookSelectorTextbook(
    val textbookId: String,
    val label: String,
    val lessonList: List<ErrNoteBookSelectorLesson>,
    val grade: Int? = null,
    val semester: Int? = null,
    val textbookName: String? = null,
) {
    // A textbook counts as curriculum-based when it has a grade or a semester.
    fun isCurriculumTextbook(): Boolean = grade != null || semester != null
}
