package com.tortetra.zalretia.record.detail

import kotlinx.serialization.Serializable

/**
 * 练习详情知识点大类
 */
@Serializable
internal data class PracticeRecordDetailKnowledgeGroup(
    val groupId: Int? = null,
    val groupCode: String? = null,
    val groupName: String? = null,
    val mistakeCount: Int? = null,
    val mistakes: List<PracticeRecordDetailMistakeItem>? = null,
    val subGroups: List<PracticeRecordDetailSubGroup>? = null,
    val correctCount: Int? = null,
    val totalCount: Int? = null,
)
