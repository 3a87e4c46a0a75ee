/*
 * Immutable per-lesson row pairing textbook and unit ids with a question count and selection flag.
 */
package com.tortetra.zalretia.highrateerrandweak

data class HighRateLessonScopeItem(
    val key: Int,
    val textbookId: String,
    val textbookName: String,
    val unitId: Int,
    // 课程id
    val lessonId: Int,
    // 课程名称
    val courseName: String,
    // 课程下题数
    val count: Int,
    // 课程是否被选中
    val isSelected: Boolean
)
