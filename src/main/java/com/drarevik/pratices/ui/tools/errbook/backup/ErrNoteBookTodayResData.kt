/*
 * Bundles knowledge group and lesson distribution lists as one result; either list may be null.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean

data class ErrNoteBookTodayResData(
    val knowledgeGroupList: List<ErrNoteBookKnowledgeGroup>?,
    val lessonDistribution: List<ErrNoteBookLessonDistribution>?,
): BaseBean()
