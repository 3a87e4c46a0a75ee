/*
 * Groups one displayed month's day cells with its year, month and a loaded-data flag.
 */
package com.drarevik.pratices.ui.record

import com.tortetra.base.model.BaseBean

data class CalendarMonth(
    val year: Int,//yyyy
    val month: Int,//1...12
    val monthStr: String,//yyyy-MM
    val lineCount: Int,//显示几行
    val days: List<CalendarDay>,//显示天的数据
    var isDataLoaded: Boolean = false
):BaseBean()
