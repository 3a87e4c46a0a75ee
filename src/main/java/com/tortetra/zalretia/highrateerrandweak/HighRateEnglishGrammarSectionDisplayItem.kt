/*
 * Groups grammar rows under one section title as a single display-list entry.
 */
package com.tortetra.zalretia.highrateerrandweak

data class HighRateEnglishGrammarSectionDisplayItem(
    val sectionTitle: String,
    val rows: List<HighRateEnglishGrammarRowDisplayItem>
) : ShareUiHighRateErrAndWeakDisplayItem {
}
