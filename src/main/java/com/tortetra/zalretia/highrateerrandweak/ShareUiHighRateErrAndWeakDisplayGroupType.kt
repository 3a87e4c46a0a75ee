/*
 * Enumerates the display group kinds: six Chinese categories, three English categories, and
 * GenericWeak.
 */
package com.tortetra.zalretia.highrateerrandweak

enum class ShareUiHighRateErrAndWeakDisplayGroupType {
    ChineseDictation,
    ChineseBasic,
    ChineseRadical,
    ChineseStroke,
    ChinesePoetry,
    ChinesePinyin,
    EnglishDictation,
    EnglishWord,
    EnglishGrammar,
    GenericWeak
}
