/*
 * Defines each kind of row an error-practice list can show. A row holds a title, a single display
 * item, or the list of items that fill one row of tiles. Being sealed, it lets a renderer switch
 * over every kind exhaustively.
 */
package com.tortetra.zalretia.errpractice

import com.tortetra.zalretia.highrateerrandweak.HighRateChineseDictationDisplayItem
import com.tortetra.zalretia.highrateerrandweak.HighRateChineseRadicalDisplayItem
import com.tortetra.zalretia.highrateerrandweak.HighRateChineseSimpleDisplayItem
import com.tortetra.zalretia.highrateerrandweak.HighRateEnglishGrammarRowDisplayItem
import com.tortetra.zalretia.highrateerrandweak.HighRateEnglishWordDisplayItem

internal sealed interface ErrPracticeListRow {
    /**
     * A titled line with its mistake count; the builder only makes one when the trimmed title is
     * not blank.
     */
    data class Pinyin(
        val title: String,
        val count: Int,
    ) : ErrPracticeListRow

    /**
     * Holds one row of stroke tiles, at most as many as the tile column count.
     */
    data class Stroke(
        val items: List<HighRateChineseSimpleDisplayItem>,
    ) : ErrPracticeListRow

    data class Radical(
        val items: List<HighRateChineseRadicalDisplayItem>,
    ) : ErrPracticeListRow

    /**
     * Holds one row of dictation items, built as pairs, so the last row may have one.
     */
    data class Dictation(
        val items: List<HighRateChineseDictationDisplayItem>,
    ) : ErrPracticeListRow

    /**
     * Opens a grammar section; the Grammar rows of that section follow it directly.
     */
    data class GrammarHeader(
        val title: String,
    ) : ErrPracticeListRow

    data class Grammar(
        val item: HighRateEnglishGrammarRowDisplayItem,
    ) : ErrPracticeListRow

    data class EnglishWords(
        val items: List<HighRateEnglishWordDisplayItem>,
    ) : ErrPracticeListRow

    data class Poetry(
        val item: HighRateChineseSimpleDisplayItem,
    ) : ErrPracticeListRow
}
