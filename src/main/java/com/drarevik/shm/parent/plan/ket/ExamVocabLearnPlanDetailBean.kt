/*
 * Holds a learning plan's detail response and converts it into the settings data used for editing
 * that plan.
 */
package com.drarevik.shm.parent.plan.ket

import com.drarevik.shm.parent.plan.view.PlanFocusGroup
import com.tortetra.base.model.BaseBean

/**
 * 学习计划详情响应。
 */
data class ExamVocabLearnPlanDetailBean(
    val planId: String,
    val planName: String?,
    val subject: Int,
    val planType: Int,
    val planSubtype: Int,
    val planStatus: Int,
    val startDate: String?,
    val practiceDays: List<Int>?,
    val dailyProblemCount: Int,
    val estimatedMinutes: Int,
    val practiceCount: Int,
    val weekDays: List<ExamVocabWeekDayBean>?,
    val flashcardMode: Int,
    val questionTypes: List<String>?,
    val focusItems: List<PlanFocusGroup>?,
) : BaseBean() {
    /**
     * Null practice days or question types become empty lists; days are sorted ascending, so [5,
     * 1, 3] becomes [1, 3, 5], while question types keep server order.
     */
    internal fun toSettings(): KetLearnPlanSettingsData = KetLearnPlanSettingsData(
        practiceDayIds = practiceDays.orEmpty().toList().sorted(),
        dailyQuestionCount = dailyProblemCount,
        questionTypes = questionTypes.orEmpty().toList(),
        flashcardMode = flashcardMode,
    )
}
