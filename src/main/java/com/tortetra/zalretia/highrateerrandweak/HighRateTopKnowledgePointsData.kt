package com.tortetra.zalretia.highrateerrandweak

import kotlinx.serialization.Serializable

/**
 * 高频错题知识点具体数据
 */
@Serializable
data class HighRateTopKnowledgePointsData(
    val conditionTotal: Int? = null,
    val itemList: List<HighRateTopKnowledgePointItem>? = null
)
