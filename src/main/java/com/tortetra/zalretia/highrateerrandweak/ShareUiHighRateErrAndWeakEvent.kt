/*
 * Bundles one UI event as a required type plus optional context fields, each defaulted so callers
 * set only the fields that event needs.
 */
package com.tortetra.zalretia.highrateerrandweak

import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory

/**
 * When omitted, the filter tab defaults to HighRateErr, the time range to Days15, and the category
 * to null.
 */
data class ShareUiHighRateErrAndWeakEvent(
    val type: ShareUiHighRateErrAndWeakEventType,
    val date: String = "",
    val filterTab: ShareUiHighRateErrAndWeakFilterTab = ShareUiHighRateErrAndWeakFilterTab.HighRateErr,
    val planId: String = "",
    val planSubType: Int = 0,
    val payloadJson: String = "",
    val category: ShareUiErrNotebookCategory? = null,
    val timeRange: ShareUiHighRateErrAndWeakTimeRange = ShareUiHighRateErrAndWeakTimeRange.Days15,
    val textbookId: String = "",
    val lessonId: Int = 0,
    val unitId: Int = 0,
)
