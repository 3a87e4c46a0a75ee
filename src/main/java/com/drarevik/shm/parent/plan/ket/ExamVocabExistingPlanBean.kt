package com.drarevik.shm.parent.plan.ket

import com.tortetra.base.model.BaseBean

/**
 * 考试单词计划是否已存在的响应。
 */
data class ExamVocabExistingPlanBean(
    val exists: Boolean
) : BaseBean()
