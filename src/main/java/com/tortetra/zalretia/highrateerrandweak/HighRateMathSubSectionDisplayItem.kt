/*
 * Groups question rows under a title; the count is stored separately and is not computed from the
 * rows list.
 */
package com.tortetra.zalretia.highrateerrandweak

data class HighRateMathSubSectionDisplayItem(
    val title: String,
    val count: Int,
    val rows: List<HighRateMathQuestionRowDisplayItem>,
)
