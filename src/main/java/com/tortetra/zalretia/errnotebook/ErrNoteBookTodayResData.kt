package com.tortetra.zalretia.errnotebook

import kotlinx.serialization.Serializable

/**
 * 今日错题响应数据
 */
@Serializable
data class ErrNoteBookTodayResData(
    val knowledgeGroupList: List<ErrNoteBookKnowledgeGroup>? = null,
    val lessonDistribution: List<ErrNoteBookLessonDistribution>? = null
)
