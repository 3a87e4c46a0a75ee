package com.tortetra.common.projectbase.model

/**
 * valueOf matches these mixed-case names exactly, so "Daily" works but "DAILY" throws.
 */
enum class GuideType {
    Daily, //练一练
    ErrorBook,//错题本
    Plan,//学习计划
    ParentCenter//家长中心
}
