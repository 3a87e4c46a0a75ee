/*
 * Groups lessons under a key; the lessons list is a var, so it can be replaced after construction.
 */
package com.tortetra.base.model

data class ChapterInfoBean(
    val key: String,
    var value: List<LessonInfoBean>?,
) : BaseBean()
