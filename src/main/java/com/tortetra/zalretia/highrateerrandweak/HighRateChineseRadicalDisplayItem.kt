/*
 * Holds one radical item, setting expected answers beside the kid's answers; subtitle defaults
 * empty, mistakeCount zero.
 */
package com.tortetra.zalretia.highrateerrandweak

data class HighRateChineseRadicalDisplayItem(
    val title: String,
    val subtitle: String = "",
    val answers: List<String>,
    val kidAnswers: List<String>,
    val mistakeCount: Int = 0,
    val rawJson: String,
) : ShareUiHighRateErrAndWeakDisplayItem
