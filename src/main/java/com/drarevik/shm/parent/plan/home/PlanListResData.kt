/*
 * Groups plans into current, paused and recently completed lists, each nullable.
 */
package com.drarevik.shm.parent.plan.home

import com.tortetra.base.model.BaseBean

data class PlanListResData(
    val currentPlans: List<PlanItem>?,
    val pausedPlans: List<PlanItem>?,
    val recentCompletedPlans: List<PlanItem>?
) : BaseBean()
