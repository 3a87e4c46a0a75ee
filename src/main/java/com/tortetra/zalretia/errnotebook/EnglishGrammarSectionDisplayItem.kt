package com.tortetra.zalretia.errnotebook

/** 语法模式（分组标题 + 多个语法点）错题 */
data class EnglishGrammarSectionDisplayItem(
    val sectionTitle: String,
    val rows: List<EnglishGrammarRowDisplayItem>,
) : ErrNotebookDisplayItem
