/*
 * Groups one session's question list with its preview, chapter and knowledge-group data; every
 * field is nullable, so readers must check for null.
 */
package com.tortetra.common.projectbase.model

data class QuestionResData(
    val sessionId: String?,
    val problems: MutableList<QuestionBean>?,
    val problemPreview: PreviewResData?,
    val chapter:MutableList<PreviewSourceBean>?=null,
    val knowledgeGroups: MutableList<PreviewKnowledgeGroupBean>?,
    val unreviewed: Boolean? = false,
    val weakGrammarPoints: List<String>? = emptyList(),
    val flashcardMode: Int? = 1
)
