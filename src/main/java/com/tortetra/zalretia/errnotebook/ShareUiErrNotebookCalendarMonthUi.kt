/*
 * Pairs a year and month with a display label and that month's day cells.
 */
package com.tortetra.zalretia.errnotebook

data class ShareUiErrNotebookCalendarMonthUi(
    val year: Int,
    val month: Int,
    val monthLabel: String,
    val days: List<ShareUiErrNotebookCalendarDayUi>
)
