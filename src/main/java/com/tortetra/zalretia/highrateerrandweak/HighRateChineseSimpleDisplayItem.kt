/*
 * Display entry with a title, optional subtitle and tag, a mistake count defaulting to zero, and
 * raw JSON.
 */
package com.tortetra.zalretia.highrateerrandweak

data class HighRateChineseSimpleDisplayItem(
    val title: String,
    val subtitle: String = "",
    val tag: String = "",
    val mistakeCount: Int = 0,
    val rawJson: String
) : ShareUiHighRateErrAndWeakDisplayItem
