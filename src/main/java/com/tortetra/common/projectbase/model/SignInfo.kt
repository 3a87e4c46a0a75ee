/*
 * Immutable value holder for two Int fields, praise text and SignDayInfo records, compared by
 * value.
 */
package com.tortetra.common.projectbase.model

data class SignInfo(
        val todayFirst: Int,
        val continueDays: Int,
        val praiseText: String,
        val records: List<SignDayInfo>
)
