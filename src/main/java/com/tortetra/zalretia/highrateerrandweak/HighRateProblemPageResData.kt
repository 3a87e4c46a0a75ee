/*
 * Serializable holder pairing knowledge-group and lesson-distribution lists with a page result;
 * every field is nullable and defaults to null.
 */
package com.tortetra.zalretia.highrateerrandweak

import com.tortetra.zalretia.errnotebook.ErrNoteBookKnowledgeGroup
import com.tortetra.zalretia.errnotebook.ErrNoteBookLessonDistribution
import kotlinx.serialization.Serializable

/**
 * Because each property has a default, kotlinx.serialization treats it as optional, so input
 * missing any field still decodes.
 */
@Serializable
data class HighRateProblemPageResData(
    val knowledgeGroupList: List<ErrNoteBookKnowledgeGroup>? = null,
    val lessonDistribution: List<ErrNoteBookLessonDistribution>? = null,
    val pageResult: HighRatePageResult? = null
)
