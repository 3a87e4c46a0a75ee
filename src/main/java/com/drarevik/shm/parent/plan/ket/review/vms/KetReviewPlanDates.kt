/*
 * Computes end-date bounds for a review plan from its start date: the end must fall 14 to 119 days
 * after the start, both limits inclusive.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import org.threeten.bp.LocalDate

object KetReviewPlanDates {
    private const val MIN_EXAM_PREP_DAYS: Long = 14L
    private const val MAX_EXAM_PREP_DAYS: Long = 119L

    fun getEarliestEndDate(start: LocalDate): LocalDate = start.plusDays(MIN_EXAM_PREP_DAYS)

    fun getLatestEndDate(start: LocalDate): LocalDate = start.plusDays(MAX_EXAM_PREP_DAYS)

    /**
     * Long division makes 119 / 2 equal 59, so the midpoint is the start plus 59 days.
     */
    fun getMidDate(start: LocalDate): LocalDate =
        start.plusDays(MAX_EXAM_PREP_DAYS / 2)

    fun clampEndDate(start: LocalDate, end: LocalDate): LocalDate = end.coerceIn(
            getEarliestEndDate(start),
            getLatestEndDate(start)
        )

    /**
     * Also rejects a start or end date before today, though a date equal to today passes.
     */
    fun isWithinPlanWindow(
        start: LocalDate,
        end: LocalDate,
        today: LocalDate
    ): Boolean = !start.isBefore(today) &&
            !end.isBefore(today) &&
            !end.isBefore(getEarliestEndDate(start)) &&
            !end.isAfter(getLatestEndDate(start))
}
