package com.drarevik.pratices.ui.tools.errall

/** Kind of a row in the mistake collection list. */
enum class ErrBookAllListItemType {
    HEADER,
    SUMMARY,
    DATA,
    FOOTER
}
