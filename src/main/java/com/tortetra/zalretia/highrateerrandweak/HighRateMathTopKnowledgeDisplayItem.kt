/*
 * Holds one knowledge entry whose practice count and correct rate are already strings, ready to
 * show without formatting.
 */
package com.tortetra.zalretia.highrateerrandweak

data class HighRateMathTopKnowledgeDisplayItem(
    val title: String,
    val practiceCount: String,
    val correctRate: String,
)
