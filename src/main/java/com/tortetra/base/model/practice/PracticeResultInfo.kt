/*
 * Bundles one practice session's questions with its category, time, kid and session ids for
 * passing around as a BaseBean.
 */
package com.tortetra.base.model.practice

import com.tortetra.base.model.BaseBean
import com.tortetra.common.projectbase.model.QuestionBean

/**
 * Plan id and the two background fields default to null and zero, so callers may omit them.
 */
data class PracticeResultInfo(
    val questions: List<QuestionBean>,
    val categoryId: Int,
    val time: Long, val kidId: String, val sessionId: String,
    val planId: String? = null,
    val backgroundTimes: Int = 0,
    val backgroundTime: Long = 0L) : BaseBean() {
}
