package com.tortetra.common.projectbase.model

// 周期类型定义
enum class StatisticsType(val type: Int) {
    /**
     * The type field carries the code, not ordinal; they match only while entries keep this order.
     */
    TYPE_DEFAULT(0),
    TYPE_DAY(1),     // 天
    TYPE_WEEK(2),    // 周
    TYPE_MONTH(3),   // 月
    TYPE_YEAR(4),    // 年
}
