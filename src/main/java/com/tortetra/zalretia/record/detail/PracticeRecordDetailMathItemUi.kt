package com.tortetra.zalretia.record.detail

/**
 * 练习详情数学题目
 */
internal data class PracticeRecordDetailMathItemUi(
    val question: String,
    val answers: List<String>,
    val kidAnswers: List<String>,
    override val status: Int,
    override val rawJson: String,
) : PracticeRecordDetailItemUi
