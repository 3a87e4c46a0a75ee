/*
 * Section kinds for the record detail, grouped by subject name prefix, plus Generic.
 */
package com.tortetra.zalretia.record.detail

enum class PracticeRecordDetailSectionType {
    Math,
    EnglishTranslate,
    EnglishSpelling,
    EnglishGrammar,
    ChineseBase,
    ChinesePinYin,
    ChinesePoetry,
    ChineseDictation,
    Generic,
}
