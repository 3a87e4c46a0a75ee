package com.tortetra.zalretia.errnotebook

/** 听写练习错题 */
data class ChineseDictationDisplayItem(
    val question: String,
    val kidAnswers: List<String>,
    val charStatuses: List<Int>,
    val rawJson: String,
) : ErrNotebookDisplayItem
