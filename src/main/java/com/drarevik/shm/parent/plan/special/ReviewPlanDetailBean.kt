package com.drarevik.shm.parent.plan.special

import com.drarevik.shm.parent.plan.create.vms.PlanIntensityBean
import com.tortetra.base.model.BaseBean

/**
 * 专项备考-复习计划详情实体类
 */
data class ReviewPlanDetailBean(
    val planId: String,

    val planName: String?,

    val subject: Int,

    val startDate: String?,

    val endDate: String?,

    /** 计划强度 */
    val intensity: Int,

    /** 每日题目量 */
    val dailyProblemCount: Int,

    /** 计划状态 */
    val planStatus: Int,

    /** 当前进度 */
    val currentProcess: Int,

    /** 预计进度 */
    val expectedProcess: Int,

    val currentWeekRate: List<ReviewPlanDayRateBean>?,

    val wrongQuestions: List<ReviewQuestionBean>?,

    val reviewQuestions: List<ReviewQuestionBean>?,

    val expectedDate: String?,

    val delayTime: Int,

    val remainCount: Int,

    val completedSessions: Int,

    val totalSessions: Int,

    val totalQuestion: Int,

    val knowledgeScope: String?,

    /** 剩余天数 */
    val remainingDays: Int,

    /** 每日计划量 */
    val updatedDailyProblemCount: Int,

    /** 平均估计做题时间 */
    val estimatedTimePerQuestion: Int,

    val today: String?,

    val textbookId: String?,

    val textbookGrade: Int?,

    val settingType: Int?,

    val scopeLevel: Int?,

    val excludeOptions: String?,

    val unitIdList: List<String>?,

    /** 复习强度列表 */
    val intensities: List<PlanIntensityBean>?,

    /** 进度滞后等级 */
    val progressLagLevel: Int,


): BaseBean(){

}
