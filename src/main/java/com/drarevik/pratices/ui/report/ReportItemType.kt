package com.drarevik.pratices.ui.report

/** Kind of a row in the practice report list ([ReportListItem.itemType]). */
enum class ReportItemType {
    SUMMARY,
    SPACE,
    TRANSLATE,
    SPELLING,
    GRAMMAR_LABEL,
    GRAMMAR_HEADER,
    GRAMMAR_ITEM,
    GRAMMAR_FOOTER,
    CN_LABEL,
    CN_BASE,
    CN_PINYIN,
    CN_POETRY,
    CN_WRITE,
    MATH_ITEM
}
