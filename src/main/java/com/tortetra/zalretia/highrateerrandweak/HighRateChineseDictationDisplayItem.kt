/*
 * Holds one dictation entry for display: its text, the kid's answers, ocrChars, mistake count and
 * source JSON.
 */
package com.tortetra.zalretia.highrateerrandweak

data class HighRateChineseDictationDisplayItem(
    val question: String,
    val displayText: String,
    val kidAnswers: List<String>,
    val ocrChars: List<String>,
    val mistakeCount: Int,
    val rawJson: String,
) : ShareUiHighRateErrAndWeakDisplayItem
