package com.drarevik.shm.parent.plan.view

import com.tortetra.base.model.BaseBean

/**
 * 练习状态图表的汇总数据。
 */
data class PlanPracticeStatusChartData(
    val totalCount: Int,
    val pendingCount: Int,
    val practicingCount: Int,
    val completedCount: Int,
) : BaseBean()
