package com.tortetra.zalretia.plancreate

import kotlinx.serialization.Serializable

/**
 * 第二步预览响应。
 */
@Serializable
data class ShareUiPlanCreateStep2PreviewResponse(
    val total: Int? = null,
    val dailyOptions: List<Int>? = null,
    val brief: ShareUiPlanCreateStep2Brief? = null
)
