package com.tortetra.zalretia.plandetail

import kotlinx.serialization.Serializable

/**
 * 错题/薄弱知识点学习计划详情分组/范围
 */
@Serializable
data class ShareUiErrOrWeaksPlanDetailGroupRange(
    val groupCode: String? = null,
    val groupName: String? = null,
    val total: Int? = null,
    val mastered: Int? = null,
    val unconquered: Int? = null,
    val singleColumn: Boolean? = null,
    // 错题学习计划类型用子项
    val items: List<ShareUiErrOrWeaksPlanDetailGroupRangeItem>? = null,
    // 薄弱知识点类型用子项
    val knowledgePoints: List<ShareUiErrOrWeaksPlanDetailRangeKnowledgePoint>? = null,
)
