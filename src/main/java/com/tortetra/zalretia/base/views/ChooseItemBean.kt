package com.tortetra.zalretia.base.views

/**
 * One option of a choice question. The text fields default to empty, and isSpeech and isAnswer
 * default to false.
 */
data class ChooseItemBean(
    val id: Int,
    val text: String,
    val displayText: String? = "",
    val translation: String? = "",
    val isSpeech: Boolean = false,
    val isAnswer: Boolean = false,
)
