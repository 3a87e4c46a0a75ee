package com.drarevik.pratices.ui.tools.errbook.backup

/** Kind of a row in the mistake book list ([ListItemBean.type]). */
enum class ListItemType {
    SUMMARY_CARD,
    TOTAL_LABEL,
    WEAKNESS_PROBLEMS,
    DATE_LABEL,
    ERR_ITEMS
}
