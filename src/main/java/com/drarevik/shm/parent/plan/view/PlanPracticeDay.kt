package com.drarevik.shm.parent.plan.view

import com.tortetra.base.model.BaseBean

/**
 * 练习计划中的星期对象。
 */
data class PlanPracticeDay(val id: Int, val name: String) : BaseBean()
