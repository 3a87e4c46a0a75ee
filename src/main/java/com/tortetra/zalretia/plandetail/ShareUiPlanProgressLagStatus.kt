/*
 * Grades how far plan progress lags: none, light or serious.
 */
package com.tortetra.zalretia.plandetail

// 统一数据模型：详情进度偏差状态。
enum class ShareUiPlanProgressLagStatus {
    Normal,
    LightDelay,
    SeriousDelay
}
