/*
 * Holds one serializable record of a question or character entry, with its text, answers, counts,
 * grouping and status fields, and no behaviour of its own.
 */
package com.tortetra.zalretia.errnotebook

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a key missing from the decoded input becomes null instead of
 * failing. Names differing only in case, such as ptype and pType or pid and pId, are separate
 * keys, and each is filled on its own.
 */
@Serializable
data class ErrNoteBookMistakeItem(
    val summaryDate: String? = null,
    val problemContent: String? = null,
    val problemTag: String? = null,
    val mistakeCount: Int? = null,
    val appearCount: Int? = null,
    val kidAnswer: List<String>? = null,
    val ocrChar: String? = null,
    val charStatus: String? = null,
    val id: Long? = null,
    val knowledgeId: Int? = null,
    val groupId: Int? = null,
    val groupCode: String? = null,
    val groupName: String? = null,
    val subType: String? = null,
    val knowledgeErrorCount: Int? = null,
    val isConsecutiveError: Int? = null,
    val knowledgeAppearCount: Int? = null,
    val displayText: String? = null,
    val sessionItem: String? = null,
    val pindexId: Int? = null,
    val pIndexId: Int? = null,
    val ptype: Int? = null,
    val pType: Int? = null,
    val pid: String? = null,
    val qid: String? = null,
    val pId: String? = null,
    val status: Int? = null,
    val content: String? = null,
    val answers: List<String>? = null,
)
