package com.drarevik.shm.parent.plan.create.vms

import com.tortetra.base.model.BaseBean

/**
 * How many English questions the chosen units hold ("api/app/v2/plan/scope/statistics").
 */
data class EngQuestionCountBean(
    val totalCount: Int?,
) : BaseBean()
