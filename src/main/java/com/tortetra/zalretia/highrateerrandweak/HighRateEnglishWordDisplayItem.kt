/*
 * Word entry pairing a word with its translation and mistake count; the tag defaults to empty.
 */
package com.tortetra.zalretia.highrateerrandweak

data class HighRateEnglishWordDisplayItem(
    val word: String,
    val translation: String,
    val mistakeCount: Int,
    val tag: String = "",
    val rawJson: String
) : ShareUiHighRateErrAndWeakDisplayItem
