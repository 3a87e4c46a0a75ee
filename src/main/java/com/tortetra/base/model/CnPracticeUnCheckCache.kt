/*
 * Serializable record of a session's practice questions, kept with background counters.
 */
package com.tortetra.base.model

import com.tortetra.common.projectbase.model.QuestionBean
import kotlinx.serialization.Serializable

/**
 * Both background fields default to 0, so input lacking them still decodes.
 */
@Serializable
data class CnPracticeUnCheckCache(
    val sessionId: String,
    val time: Long,
    val categoryId: Int,
    val kidId: String,
    val questions: List<QuestionBean>,
    val backgroundTimes:Int = 0,
    val backgroundTime:  Long = 0,

    ): BaseBean()
