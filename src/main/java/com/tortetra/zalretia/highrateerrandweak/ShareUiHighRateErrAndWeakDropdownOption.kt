/*
 * Holds one dropdown entry pairing an integer key with a label and an optional textbook id.
 */
package com.tortetra.zalretia.highrateerrandweak

data class ShareUiHighRateErrAndWeakDropdownOption(
    val key: Int,
    val label: String,
    val textbookId: String = "",
)
