/*
 * Holds one question row's content, its two answer lists and its raw JSON string.
 */
package com.tortetra.zalretia.errnotebook

data class MathQuestionRowDisplayItem(
    val content: String,
    val answers: List<String>,
    val kidAnswers: List<String>,
    val rawJson: String,
)
