package com.drarevik.shm.parent.plan.daily.vms

import com.tortetra.base.model.BaseBean

/**
 * 每日计划信息，包含计划参数、配置模式和闪卡参数。
 */
data class DailyPlanInfoBean(
    val planName: String?,
    val practiceDays: List<Int>?,
    val dailyProblemCount: Int?,
    val planStatus: Int?,
    val historyPracticeCount: Int?,
    val estimatedTime: Int?,
    val currentProgress: String?,
    // 配置模式
    val settingType: Int? = 1,
    // 每日新词上限
    val maxNewWords: Int? = 0,
    // 闪卡模式
    val flashcardMode: Int? = 1,
    // 范围级别
    val scopeLevel: Int? = 0,
    // 汉字配置
    val chineseConfig: ChineseConfigBean? = null,
    // 排除选项ID列表
    val excludeOptions: List<Int>? = null,
    // 启用的类别列表
    val enabledCategories: List<String>? = null
) : BaseBean()
