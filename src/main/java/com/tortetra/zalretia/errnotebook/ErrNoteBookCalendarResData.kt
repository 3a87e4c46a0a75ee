/*
 * Serializable holder for a month's start and end plus a list of date strings.
 */
package com.tortetra.zalretia.errnotebook

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so kotlinx deserialization accepts input that omits any key.
 */
@Serializable
data class ErrNoteBookCalendarResData(
    val monthStart: String? = null,  // 当前月份的起始日期
    val monthEnd: String? = null,    // 当前月份的结束日期
    val mistakeDates: List<String>? = null  // 有错题日期的列表
)
