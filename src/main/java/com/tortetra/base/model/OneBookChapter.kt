/*
 * Holds one textbook unit, its name and a lesson list that may be null.
 */
package com.tortetra.base.model

/**
 * A null lesson list is distinct from an empty one.
 */
data class OneBookChapter(
    val unitName: String,//单元名称
    val lessons: List<LessonInfoBean>?
) : BaseBean()
