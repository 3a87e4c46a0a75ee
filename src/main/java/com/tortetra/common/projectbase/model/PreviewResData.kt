/*
 * Groups the preview lists carried by QuestionFeedback.questionPreview.
 */
package com.tortetra.common.projectbase.model

/**
 * Only chapter, knowledgeGroups and unreviewed can be reassigned after construction; unreviewed
 * defaults to false.
 */
data class PreviewResData(
    val first: MutableList<PreviewChapterBean>?,
    val weakness: MutableList<String>?,
    val review: MutableList<String>?,
    var chapter: MutableList<PreviewSourceBean>?,
    var knowledgeGroups: MutableList<PreviewKnowledgeGroupBean>?,
    var unreviewed: Boolean = false
)
