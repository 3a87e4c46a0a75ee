package com.tortetra.zalretia.record.detail

/**
 * 通用练习记录项 UI
 */
data class PracticeRecordDetailGenericItemUi(
    val question: String,
    val answer: String,
    val userAnswer: String,
    override val status: Int,
    override val rawJson: String
) : PracticeRecordDetailItemUi
