/*
 * Serializable plan summary; all four fields default to null when absent, and the finish date
 * stays an unparsed string.
 */
package com.tortetra.zalretia.plancreate

import kotlinx.serialization.Serializable

@Serializable
data class ShareUiPlanCreateStep2Brief(
    val practiceDayCount: Int? = null,
    val dailyProblemCount: Int? = null,
    val estimatedDailyMinutes: Int? = null,
    val estimatedFinishDate: String? = null
)
