/*
 * One page of plan history: the plan entries, a total count and a more-pages flag, all nullable.
 */
package com.drarevik.shm.parent.plan.history.vms

import com.drarevik.shm.parent.plan.home.PlanItem
import com.tortetra.base.model.BaseBean

data class PlanHistoryResData(
    val items: List<PlanItem>?,
    val total: Int?,
    val hasMore: Boolean?
) : BaseBean()
