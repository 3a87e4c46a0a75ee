package com.drarevik.pratices.utils

/**
 * Defaults describe no matched span: startIndex -1, length 0, empty matchedText.
 */
data class DictationMatchResult(
    val status: MatchStatus,
    val startIndex: Int = -1,
    val length: Int = 0,
    val matchedText: String = "",
    val originalQuestion: String
)
