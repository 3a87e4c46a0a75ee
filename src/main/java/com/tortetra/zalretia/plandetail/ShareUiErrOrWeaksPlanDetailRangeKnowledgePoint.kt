package com.tortetra.zalretia.plandetail

import kotlinx.serialization.Serializable

// 统一数据模型：范围知识点。
@Serializable
data class ShareUiErrOrWeaksPlanDetailRangeKnowledgePoint(
    val kpCode: String? = null,
    val name: String? = null,
    val total: Int? = null,
    val unconquered: Boolean? = null
)
