/*
 * Data row carrying grammar content, answers and kidAnswers lists, translation and explanation
 * text, plus status and rawJson.
 */
package com.tortetra.zalretia.record.detail

data class PracticeRecordDetailEnglishGrammarItemUi(
    val content: String,
    val answers: List<String>,
    val kidAnswers: List<String>,
    val translation: String,
    val explanation: String,
    override val status: Int,
    override val rawJson: String,
) : PracticeRecordDetailItemUi
