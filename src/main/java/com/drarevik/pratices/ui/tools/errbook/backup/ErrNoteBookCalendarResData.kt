/*
 * Holds one month's calendar response: start date, end date and mistake dates, exposed read-only
 * through getters, each possibly null.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

/**
 * ErrNoteBook 日历数据实体
 */
data class ErrNoteBookCalendarResData(
    private val monthStart: String?,
    private val monthEnd: String?,
    private val mistakeDates: List<String>?
) {
    fun getMonthStartDate(): String? = monthStart

    fun getMonthEndDate(): String? = monthEnd

    fun getMistakeDateList(): List<String>? = mistakeDates
}
