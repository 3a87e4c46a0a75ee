/*
 * Holds one query for the high-rate-error and weak-point data: a request type, an id and an
 * error-notebook category, plus optional filters for date, tab, time range, year, month, textbook,
 * lesson and unit.
 */
package com.tortetra.zalretia.highrateerrandweak

import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory

/**
 * Every field after category has a default, so callers set only the filters they need.
 */
data class ShareUiHighRateErrAndWeakRequest(
    val type: ShareUiHighRateErrAndWeakRequestType,
    val requestId: Long,
    val category: ShareUiErrNotebookCategory,
    val date: String = "",
    val filterTab: ShareUiHighRateErrAndWeakFilterTab = ShareUiHighRateErrAndWeakFilterTab.HighRateErr,
    val timeRange: ShareUiHighRateErrAndWeakTimeRange = ShareUiHighRateErrAndWeakTimeRange.Days15,
    val year: Int = 0,
    val month: Int = 0,
    val textbookId: String = "",
    val lessonId: Int = 0,
    val unitId: Int = 0,
)
