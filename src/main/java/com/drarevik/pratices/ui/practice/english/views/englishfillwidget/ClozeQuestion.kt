/*
 * Models a cloze passage as an ordered list of plain text runs and fill-in blanks.
 */
package com.drarevik.pratices.ui.practice.english.views.englishfillwidget

// --- ClozeQuestion 及其 Part 的数据类定义 ---
data class ClozeQuestion(val parts: List<Part>) {
    sealed class Part {
        data class Text(val content: String) : Part()
        /**
         * Blank ids are parsed as integers to find the next blank.
         */
        data class Blank(
            val id: String,
            val answer: String = "",
            val targetWord: String = "",
            val minWidth: Int = 60
        ) : Part()
    }
}
