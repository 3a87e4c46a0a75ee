package com.tortetra.zalretia.errnotebook

/** 单个语法点 */
data class EnglishGrammarRowDisplayItem(
    val content: String,
    val answers: List<String>,
    val kidAnswers: List<String>,
    val rawJson: String,
)
