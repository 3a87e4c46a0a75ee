/*
 * Serializable summary of a created plan's finish date and expected daily workload.
 */
package com.tortetra.zalretia.plancreate

import kotlinx.serialization.Serializable

@Serializable
data class ShareUiPlanCreateBrief(
    val expectedFinishDate: String,
    val practiceDays: Int,
    val dailyQuestionCountText: String,
    val estimatedDailyMinutes: Int,
)
