/*
 * Maps plan detail states to integer codes 1 to 5.
 */
package com.tortetra.zalretia.plandetail

// 统一数据模型：计划详情状态。
enum class ShareUiErrOrWeaksPlanDetailStatus(val value: Int) {
    Pending(1),
    Running(2),
    Paused(3),
    Completed(4),
    Stopped(5);

    companion object {
        fun fromValue(value: Int?): ShareUiErrOrWeaksPlanDetailStatus {
            // A null or unmatched code, such as 9, yields Running.
            return entries.firstOrNull { it.value == value } ?: Running
        }
    }
}
