/*
 * Turns shared high-rate error display groups into list groups whose rows suit the practice list.
 * Each group's type picks how its items become rows. Tile types are cut into rows of the column
 * count, word and dictation types into pairs, and poetry gives one row per item. Grammar sections
 * are flattened into a header followed by their rows, and the remaining types give no rows. Items
 * whose class does not fit the group's type are dropped silently.
 */
package com.tortetra.zalretia.errpractice

import com.tortetra.zalretia.highrateerrandweak.HighRateChineseDictationDisplayItem
import com.tortetra.zalretia.highrateerrandweak.HighRateChinesePinyinSectionDisplayItem
import com.tortetra.zalretia.highrateerrandweak.HighRateChineseRadicalDisplayItem
import com.tortetra.zalretia.highrateerrandweak.HighRateChineseSimpleDisplayItem
import com.tortetra.zalretia.highrateerrandweak.HighRateEnglishGrammarSectionDisplayItem
import com.tortetra.zalretia.highrateerrandweak.HighRateEnglishWordDisplayItem
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakDisplayGroup
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakDisplayGroupType

internal fun buildErrPracticeListGroups(
    groups: List<ShareUiHighRateErrAndWeakDisplayGroup>,
    tileColumns: Int,
): List<ErrPracticeListGroup> {
    // Yields exactly one output group per input group, in the same order, even when a group ends
    // up with no rows.
    return groups.map { group ->
        val rows = when (group.type) {
            // Accepts either a section item or a simple item. Titles are trimmed, and an item
            // whose title is blank after trimming is skipped rather than shown empty.
            ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePinyin -> group.items.mapNotNull { item ->
                when (item) {
                    is HighRateChinesePinyinSectionDisplayItem -> item.sectionTitle.trim()
                        .takeIf(String::isNotEmpty)
                        ?.let { ErrPracticeListRow.Pinyin(title = it, count = item.mistakeCount) }
                    is HighRateChineseSimpleDisplayItem -> item.title.trim()
                        .takeIf(String::isNotEmpty)
                        ?.let { ErrPracticeListRow.Pinyin(title = it, count = item.mistakeCount) }
                    else -> null
                }
            }

            // The coercion keeps chunked from throwing when the column count is zero or negative.
            // For example, 7 items with tileColumns 3 give rows of 3, 3 and 1.
            ShareUiHighRateErrAndWeakDisplayGroupType.ChineseStroke -> group.items
                .filterIsInstance<HighRateChineseSimpleDisplayItem>()
                .chunked(tileColumns.coerceAtLeast(1))
                .map(ErrPracticeListRow::Stroke)

            ShareUiHighRateErrAndWeakDisplayGroupType.ChineseRadical -> group.items
                .filterIsInstance<HighRateChineseRadicalDisplayItem>()
                .chunked(tileColumns.coerceAtLeast(1))
                .map(ErrPracticeListRow::Radical)

            // Dictation always pairs items, whatever the column count.
            ShareUiHighRateErrAndWeakDisplayGroupType.ChineseDictation -> group.items
                .filterIsInstance<HighRateChineseDictationDisplayItem>()
                .chunked(2)
                .map(ErrPracticeListRow::Dictation)

            ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePoetry -> group.items
                .filterIsInstance<HighRateChineseSimpleDisplayItem>()
                .map(ErrPracticeListRow::Poetry)

            // Both English types share the paired word layout.
            ShareUiHighRateErrAndWeakDisplayGroupType.EnglishWord,
            ShareUiHighRateErrAndWeakDisplayGroupType.EnglishDictation -> group.items
                .filterIsInstance<HighRateEnglishWordDisplayItem>()
                .chunked(2)
                .map(ErrPracticeListRow::EnglishWords)

            // Sections A with two rows and B with one give Header A, Grammar, Grammar, Header B,
            // Grammar. Unlike pinyin, section titles are not trimmed or filtered.
            ShareUiHighRateErrAndWeakDisplayGroupType.EnglishGrammar -> buildList {
                group.items
                    .filterIsInstance<HighRateEnglishGrammarSectionDisplayItem>()
                    .forEach { section ->
                        add(ErrPracticeListRow.GrammarHeader(section.sectionTitle))
                        section.rows.forEach { row ->
                            add(ErrPracticeListRow.Grammar(row))
                        }
                    }
            }

            // These types keep their group but contribute no rows.
            ShareUiHighRateErrAndWeakDisplayGroupType.ChineseBasic,
            ShareUiHighRateErrAndWeakDisplayGroupType.GenericWeak -> emptyList()
        }
        // Keeps the source group beside its rows so the caller still has the group's own data.
        ErrPracticeListGroup(
            group = group,
            rows = rows,
        )
    }
}
