package com.tortetra.zalretia.record.detail

/**
 * 语法分组 UI 状态。
 */
data class PracticeRecordDetailGrammarSectionUi(
    val key: String,
    val title: String,
    val correctCount: Int,
    val totalCount: Int,
    val items: List<PracticeRecordDetailEnglishGrammarItemUi>,
)
