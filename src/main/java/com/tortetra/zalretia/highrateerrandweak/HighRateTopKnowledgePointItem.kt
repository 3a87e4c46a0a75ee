package com.tortetra.zalretia.highrateerrandweak

import kotlinx.serialization.Serializable

/**
 * 高频错题知识点单项实体
 */
@Serializable
data class HighRateTopKnowledgePointItem(
    val feature: String? = null,
    val mistakeCount: Int? = null,
    val appearCount: Int? = null,
    val mistakeRate: Double? = null,
    val displayText: String? = null
)
