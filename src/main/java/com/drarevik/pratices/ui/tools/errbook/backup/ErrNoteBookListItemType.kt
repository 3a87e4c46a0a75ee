package com.drarevik.pratices.ui.tools.errbook.backup

/**
 * Kind of a row in the error notebook list. Rows built from the server's knowledge groups carry the
 * group (or sub-group) code they come from; the calendar and the day bar are local rows.
 */
enum class ErrNoteBookListItemType(val code: String) {
    CALENDAR(""),
    DAY_ERR_BAR(""),
    EN_WORD_GROUP("EN_WORD_GROUP"),
    EN_DICTATION_GROUP("EN_DICTATION_GROUP"),
    EN_GRAMMAR_GROUP("EN_GRAMMAR_GROUP"),
    CN_DICTATION_GROUP("CN_DICTATION_GROUP"),
    CN_PINYIN_GROUP("CN_PINYIN_GROUP"),
    CN_POETRY_GROUP("CN_POETRY_GROUP"),
    CN_STROKE_GLOBAL("CN_STROKE"),
    CN_RADICAL_GLOBAL("CN_RADICAL");

    companion object {
        /** The row kind of a server group code; null for a blank or unknown code. */
        fun fromCode(code: String?): ErrNoteBookListItemType? =
            if (code.isNullOrBlank()) null else entries.find { it.code == code }
    }
}
