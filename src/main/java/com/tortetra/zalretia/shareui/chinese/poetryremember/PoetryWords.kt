/*
 * A word entry with an index, a list of option strings and an answer string.
 */
package com.tortetra.zalretia.shareui.chinese.poetryremember

data class PoetryWords(
    val index: Int,
    val options: List<String>,
    val answer: String,
)
