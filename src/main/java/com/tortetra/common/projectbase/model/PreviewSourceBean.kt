/*
 * Describes one chapter entry with unit and lesson texts and a count defaulting to zero.
 */
package com.tortetra.common.projectbase.model

/**
 * chapterKey has no default, so every caller must pass it.
 */
data class PreviewSourceBean(
    val chapterKey : String? ,
    val unitText :  String? = "",
    val lessonText :  String? = "",
    val unit:  String? = "",
    val lesson:  String? = "",
    val count :  Int? = 0
)
