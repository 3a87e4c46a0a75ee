/*
 * Holds one display section with a title, correct and total counts, a type, and item or grammar
 * lists that default to empty.
 */
package com.tortetra.zalretia.record.detail

data class PracticeRecordDetailSectionUi(
    val key: String,
    val title: String,
    val correctCount: Int,
    val totalCount: Int,
    val type: PracticeRecordDetailSectionType,
    val items: List<PracticeRecordDetailItemUi> = emptyList(),
    val grammarSections: List<PracticeRecordDetailGrammarSectionUi> = emptyList()
)
