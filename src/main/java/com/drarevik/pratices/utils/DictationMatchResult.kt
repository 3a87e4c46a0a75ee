package com.drarevik.pratices.utils

/**
 * Defaults describe no matched span: startPosition -1, matchLength 0, empty matchText.
 */
data class DictationMatchResult(
    val matchStatus: MatchStatus,
    val startPosition: Int = -1,
    val matchLength: Int = 0,
    val matchText: String = "",
    val question: String
)
