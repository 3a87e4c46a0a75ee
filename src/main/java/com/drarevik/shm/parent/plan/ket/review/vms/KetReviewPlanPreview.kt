/*
 * Holds a computed review-plan summary and derives three flags: it can be submitted with review
 * words and enough questions, it counts as too few at 1–9 daily words, and an adjustment is
 * suggested above 20 minutes.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import com.tortetra.base.model.BaseBean

data class KetReviewPlanPreview(
    val periodDays: Int,
    val rounds: Int,
    val reviewWordCount: Int,
    val dailyWordCount: Int,
    val estimatedMinutes: Int,
    val enoughQuestions: Boolean,
) : BaseBean() {
    val canSubmit: Boolean
        get() = reviewWordCount > 0 && enoughQuestions

    val isTooFew: Boolean
        get() = dailyWordCount in 1..9

    val suggestAdjustment: Boolean
        get() = estimatedMinutes > 20
}
