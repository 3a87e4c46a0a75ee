/*
 * Immutable settings for a KET learning plan, which createLearnPlanRequest turns into request
 * fields.
 */
package com.drarevik.shm.parent.plan.ket

import com.tortetra.base.model.BaseBean

data class KetLearnPlanSettingsData(
    val practiceDayIds: List<Int>,
    val dailyQuestionCount: Int,
    val questionTypes: List<String>,
    val flashcardMode: Int,
) : BaseBean()
