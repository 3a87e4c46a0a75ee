/*
 * Scored text match per question; endIndex is the inclusive last character position.
 */
package com.drarevik.pratices.utils

internal data class V16Candidate(
    val questionIndex: Int,
    val startIndex: Int,
    val text: String,
    val compositeScore: Long,
) {
    val endIndex: Int
        get() = startIndex + text.length - 1
}
