/*
 * Holds one calendar cell's day number, date text and display flags.
 */
package com.tortetra.zalretia.errnotebook

data class ShareUiErrNotebookCalendarDayUi(
    val day: Int,
    val date: String,
    val isCurrentMonth: Boolean,
    val isToday: Boolean,
    val isFuture: Boolean,
    val hasMistake: Boolean
)
