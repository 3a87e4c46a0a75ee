/*
 * Pairs nullable chapter info text with a nullable list of pid strings.
 */
package com.tortetra.common.projectbase.model

data class PreviewChapterBean(
    val chapterInfo: String?,
    val pidList: List<String>?
)
