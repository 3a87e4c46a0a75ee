/*
 * Holds a related word with optional translation, phonetic text and relevance.
 */
package com.drarevik.pratices.ui.practice.english.views

data class RelatedWord(
    val word: String,
    val translation: String = "",
    val phonetic: String = "",
    val relevance: Float = 0.1f
)
