/*
 * Enumerates nine group codes, split by an EN_ or CN_ name prefix.
 */
package com.tortetra.zalretia.errnotebook

internal enum class ErrNotebookGroupCode {
    EN_WORD_GROUP,
    EN_DICTATION_GROUP,
    EN_GRAMMAR_GROUP,
    CN_DICTATION_GROUP,
    CN_BASIC_GROUP,
    CN_STROKE,
    CN_RADICAL,
    CN_POETRY_GROUP,
    CN_PINYIN_GROUP,
}
