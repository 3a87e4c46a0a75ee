/*
 * A sentence of a poem, made of indexed word entries and a punctuation string.
 */
package com.tortetra.zalretia.shareui.chinese.poetryremember

data class PoetrySentence(
    val index: Int,
    val words: List<PoetryWords>,
    val punct: String,
)
