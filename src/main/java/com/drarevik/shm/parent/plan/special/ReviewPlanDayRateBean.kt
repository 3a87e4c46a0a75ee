/*
 * Pairs one date string with an integer rate as an immutable BaseBean.
 */
package com.drarevik.shm.parent.plan.special

import com.tortetra.base.model.BaseBean

data class ReviewPlanDayRateBean(val date: String, val rate: Int): BaseBean()
