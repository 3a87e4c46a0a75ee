/*
 * Bundles display items under a typed, titled heading whose source defaults to HighRate; count is
 * passed in separately rather than computed from items.
 */
package com.tortetra.zalretia.highrateerrandweak

data class ShareUiHighRateErrAndWeakDisplayGroup(
    val source: ShareUiHighRateErrAndWeakDisplaySource = ShareUiHighRateErrAndWeakDisplaySource.HighRate,
    val type: ShareUiHighRateErrAndWeakDisplayGroupType,
    val title: String,
    val count: Int,
    val hint: String = "",
    val items: List<ShareUiHighRateErrAndWeakDisplayItem>,
    val rawJson: String = ""
)
