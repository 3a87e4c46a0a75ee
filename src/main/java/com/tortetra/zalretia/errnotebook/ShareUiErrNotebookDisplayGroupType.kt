/*
 * Enumerates nine display group kinds: five Chinese, three English and one Math.
 */
package com.tortetra.zalretia.errnotebook

enum class ShareUiErrNotebookDisplayGroupType {
    ChineseDictation,
    ChineseRadical,
    ChineseStroke,
    ChinesePoetry,
    ChinesePinyin,
    EnglishDictation,
    EnglishWord,
    EnglishGrammar,
    Math
}
