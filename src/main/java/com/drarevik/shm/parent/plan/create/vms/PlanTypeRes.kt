/*
 * Groups plan type entries into nullable lists for chinese, math and english.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.tortetra.base.model.BaseBean

data class PlanTypeRes(
    val chinese: List<PlanTypeItem>?,
    val math: List<PlanTypeItem>?,
    val english: List<PlanTypeItem>?,
) : BaseBean()
