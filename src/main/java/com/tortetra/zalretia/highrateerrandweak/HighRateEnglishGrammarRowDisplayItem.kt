/*
 * Grammar row pairing expected answers with the kid's answers; it is shown only through section
 * items.
 */
package com.tortetra.zalretia.highrateerrandweak

data class HighRateEnglishGrammarRowDisplayItem(
    val content: String,
    val answers: List<String>,
    val kidAnswers: List<String>,
    val mistakeCount: Int,
    val rawJson: String
)
