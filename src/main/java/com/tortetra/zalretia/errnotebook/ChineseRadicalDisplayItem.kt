/*
 * Holds one titled error entry pairing the expected answers with kidAnswers, plus raw JSON.
 */
package com.tortetra.zalretia.errnotebook

data class ChineseRadicalDisplayItem(
    val title: String,
    val subtitle: String = "",
    val answers: List<String>,
    val kidAnswers: List<String>,
    val rawJson: String,
) : ErrNotebookDisplayItem
