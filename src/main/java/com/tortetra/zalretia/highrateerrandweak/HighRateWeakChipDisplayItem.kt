/*
 * Chip item pairing displayed content and an optional description with its raw JSON.
 */
package com.tortetra.zalretia.highrateerrandweak

data class HighRateWeakChipDisplayItem(
    val content: String,
    val description: String = "",
    val rawJson: String
) : ShareUiHighRateErrAndWeakDisplayItem
