/*
 * Turns group codes and sub-types into display group types, titles and tap hints, and builds a
 * short tag for poetry mistakes. Each mapping has its own fallback for unknown input: a null type,
 * the given name as the title, or an empty string. Callers must handle that fallback.
 */
package com.tortetra.zalretia.highrateerrandweak

import com.tortetra.zalretia.errnotebook.ErrNoteBookMistakeItem
import com.tortetra.zalretia.errnotebook.POETRY_AUTHOR_TYPE
import com.tortetra.zalretia.errnotebook.POETRY_SENTENCE_TYPE

/**
 * Only the two Chinese sub-types map to a type. For example, "CN_STROKE" gives ChineseStroke, and
 * any other string gives null.
 */
internal fun mapHighRateSubGroupType(subType: String): ShareUiHighRateErrAndWeakDisplayGroupType? {
    return when (subType) {
        "CN_STROKE" -> ShareUiHighRateErrAndWeakDisplayGroupType.ChineseStroke
        "CN_RADICAL" -> ShareUiHighRateErrAndWeakDisplayGroupType.ChineseRadical
        else -> null
    }
}

/**
 * Only stroke and poetry groups get a hint. Every other type, ChineseRadical included, returns an
 * empty string.
 */
internal fun mapHighRateHint(type: ShareUiHighRateErrAndWeakDisplayGroupType): String {
    return when (type) {
        ShareUiHighRateErrAndWeakDisplayGroupType.ChineseStroke -> "点击查看正确笔顺"
        ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePoetry -> "点击查看古诗原文"
        else -> ""
    }
}

/** 薄弱环节 groupCode → 展示组类型 */
internal fun mapMasteryWeakGroupType(groupCode: String): ShareUiHighRateErrAndWeakDisplayGroupType? =
    when (groupCode) {
        "EN_DICTATION_GROUP" -> ShareUiHighRateErrAndWeakDisplayGroupType.EnglishDictation
        "EN_WORD_GROUP" -> ShareUiHighRateErrAndWeakDisplayGroupType.EnglishWord
        "CN_POETRY_GROUP" -> ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePoetry
        "CN_DICTATION_GROUP" -> ShareUiHighRateErrAndWeakDisplayGroupType.ChineseDictation
        "CN_PINYIN_GROUP" -> ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePinyin
        "CN_BASIC_GROUP" -> ShareUiHighRateErrAndWeakDisplayGroupType.ChineseBasic
        "EN_GRAMMAR_GROUP" -> ShareUiHighRateErrAndWeakDisplayGroupType.EnglishGrammar
        else -> null
    }

/**
 * This is the same table as mapMasteryWeakGroupType except that CN_BASIC_GROUP is missing, so it
 * returns null here. Adding a code to one table does not add it to the other.
 */
internal fun mapHighRateGroupType(groupCode: String): ShareUiHighRateErrAndWeakDisplayGroupType? {
    return when (groupCode) {
        "EN_DICTATION_GROUP" -> ShareUiHighRateErrAndWeakDisplayGroupType.EnglishDictation
        "EN_WORD_GROUP" -> ShareUiHighRateErrAndWeakDisplayGroupType.EnglishWord
        "CN_POETRY_GROUP" -> ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePoetry
        "CN_DICTATION_GROUP" -> ShareUiHighRateErrAndWeakDisplayGroupType.ChineseDictation
        "CN_PINYIN_GROUP" -> ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePinyin
        "EN_GRAMMAR_GROUP" -> ShareUiHighRateErrAndWeakDisplayGroupType.EnglishGrammar
        else -> null
    }
}

/**
 * Known codes, CN_BASIC_GROUP included, get a fixed title. Any unknown code falls back to
 * groupName unchanged.
 */
internal fun mapHighRateGroupTitle(groupCode: String, groupName: String): String {
    return when (groupCode) {
        "EN_DICTATION_GROUP" -> "单词拼写"
        "EN_WORD_GROUP" -> "词义理解"
        "CN_POETRY_GROUP" -> "古诗"
        "CN_DICTATION_GROUP" -> "字词"
        "CN_PINYIN_GROUP" -> "拼音"
        "CN_BASIC_GROUP" -> "基础知识"
        "EN_GRAMMAR_GROUP" -> "语法运用"
        else -> groupName
    }
}

internal fun buildHighRatePoetryTag(item: ErrNoteBookMistakeItem): String {
    // ptype takes precedence over pType. If both are null, 0 is matched instead, and a value that
    // matches neither poetry constant yields an empty tag.
    return when (item.ptype ?: item.pType ?: 0) {
        POETRY_AUTHOR_TYPE -> "作者朝代错"
        POETRY_SENTENCE_TYPE -> "错句"
        else -> ""
    }
}
