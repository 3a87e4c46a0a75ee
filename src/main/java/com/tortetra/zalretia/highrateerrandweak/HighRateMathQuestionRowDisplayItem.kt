/*
 * Holds one question row as immutable data: its text, expected and kid answers, raw JSON, and a
 * mistake count that defaults to zero when omitted.
 */
package com.tortetra.zalretia.highrateerrandweak

data class HighRateMathQuestionRowDisplayItem(
    val content: String,
    val answers: List<String>,
    val kidAnswers: List<String>,
    val rawJson: String,
    val mistakeCount: Int = 0,
)
