/*
 * Turns plan-creation bean settings and a date range into a KetReviewPlanPreview, clamping the
 * period to at least one day.
 */
@file:JvmName("KetReviewPlanPreviewKt")

package com.drarevik.shm.parent.plan.ket.review.vms

import com.drarevik.shm.parent.plan.create.vms.PlanIntensityBean
import com.drarevik.shm.parent.plan.create.vms.PlanStressBean
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.ChronoUnit

/**
 * The date range counts both ends, so a range from the 1st to the 3rd gives 3.
 */
fun PlanStressBean.countDays(startDate: String, endDate: String): Int {
    // Dates are only parsed when the bean carries no day count
    return (days ?: (ChronoUnit.DAYS.between(LocalDate.parse(startDate), LocalDate.parse(endDate)) + 1).toInt())
        .coerceAtLeast(1)
}

fun PlanIntensityBean.buildPlanPreview(periodDays: Int): KetReviewPlanPreview {
    val safeDays = periodDays.coerceAtLeast(1)
    val wordCount = questionCount ?: 0
    // Rounds cannot exceed the period, so 5 rounds over 3 days become 3.
    val effectiveRounds = rounds.coerceAtMost(safeDays)
    val totalQuestions = wordCount.toLong() * effectiveRounds
    // Ceiling division on longs
    val daily = dailyQuestionCount ?: ((totalQuestions + safeDays - 1) / safeDays).toInt()
    return KetReviewPlanPreview(
        periodDays = safeDays,
        rounds = effectiveRounds,
        reviewWordCount = wordCount,
        dailyWordCount = daily,
        estimatedMinutes = estimatedDailyMinutes ?: 0,
        enoughQuestions = enoughQuestions ?: (totalQuestions >= safeDays),
    )
}
