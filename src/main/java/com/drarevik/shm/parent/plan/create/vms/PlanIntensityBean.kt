/*
 * Describes one intensity option and its rounds; the question-count, minute and enoughQuestions
 * fields stay null unless given.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.tortetra.base.model.BaseBean

data class PlanIntensityBean(
    val intensity: Int,
    val name: String?,
    val rounds: Int,
    val questionCount: Int? = null,
    val estimatedDailyMinutes: Int? = null,
    val dailyQuestionCount: Int? = null,
    val enoughQuestions: Boolean? = null,
) : BaseBean()
