/*
 * Holds one weak item's content and raw JSON; the sample question may be omitted when
 * constructing.
 */
package com.tortetra.zalretia.highrateerrandweak

data class HighRateMathWeakDisplayItem(
    val content: String,
    val sampleQuestion: String = "",
    val rawJson: String,
)
