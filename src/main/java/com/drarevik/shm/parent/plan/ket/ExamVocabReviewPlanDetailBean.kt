/*
 * Holds the detail of one exam vocabulary review plan as an immutable value: its identity and
 * dates, schedule intensity, progress against expectation, remaining workload, this week's daily
 * rates, question counts by practice state, focus groups and intensity choices.
 */
package com.drarevik.shm.parent.plan.ket

import com.drarevik.shm.parent.plan.create.vms.PlanIntensityBean
import com.drarevik.shm.parent.plan.special.ReviewPlanDayRateBean
import com.drarevik.shm.parent.plan.view.PlanFocusGroup
import com.tortetra.base.model.BaseBean

/**
 * Only the strings and lists may be null; every count and code is a non-null Int, and data-class
 * equality compares all properties, including list contents.
 */
data class ExamVocabReviewPlanDetailBean(
    val planId: String,
    val planName: String?,
    val subject: Int,
    val planType: Int,
    val planSubtype: Int,
    val startDate: String?,
    val endDate: String?,
    val intensity: Int,
    val dailyProblemCount: Int,
    val planStatus: Int,
    val currentProcess: Int,
    val expectedProcess: Int,
    val progressLagLevel: Int,
    val completedSessions: Int,
    val totalSessions: Int,
    val remainCount: Int,
    val remainingDays: Int,
    val updatedDailyProblemCount: Int,
    val expectedDate: String?,
    val currentWeekRate: List<ReviewPlanDayRateBean>?,
    val estimatedTimePerQuestion: Int,
    val totalQuestion: Int,
    val totalCount: Int,
    val unpracticedCount: Int,
    val practicingCount: Int,
    val completedCount: Int,
    val questionTypes: List<String>?,
    val focusItems: List<PlanFocusGroup>?,
    val today: String?,
    val intensities: List<PlanIntensityBean>?,
) : BaseBean()
