/*
 * Pairs a string key with a nullable list of chapters.
 */
package com.tortetra.base.model

data class BookLessonsData(
    val key: String,
    val value: List<ChapterInfoBean>?,
) : BaseBean()
