/*
 * Holds one weekday's flags: scheduled for practice, and practiced.
 */
package com.drarevik.shm.parent.plan.ket

import com.tortetra.base.model.BaseBean

data class ExamVocabWeekDayBean(
    val dayOfWeek: Int,
    val practiceDay: Boolean,
    val practiced: Boolean,
) : BaseBean()
