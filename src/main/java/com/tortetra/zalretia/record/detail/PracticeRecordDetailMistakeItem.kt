/*
 * Holds one mistake entry from a practice record's detail as a serializable data class, with every
 * field nullable so partly filled payloads still decode.
 */
package com.tortetra.zalretia.record.detail

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so decoding still succeeds when any key is absent; keys are
 * matched case-sensitively, so pid and pId, and ptype and pType, are read from separate fields.
 */
@Serializable
data class PracticeRecordDetailMistakeItem(
    val summaryDate: String? = null,
    val problemContent: String? = null,
    val problemTag: String? = null,
    val kidAnswer: List<String>? = null,
    val charStatus:String? = null,

    val id: Long? = null,
    val knowledgeId: Int? = null,
    val groupId: Int? = null,
    val groupCode: String? = null,
    val groupName: String? = null,
    val subType: String? = null,
    val status: Int? = null,

    val displayText: String? = null,
    val sessionItem: String? = null,
    val content: String? = null,
    val answers: List<String>? = null,
    val explanation: String? = null,

    val pid: String? = null,
    val pId: String? = null,
    val qid: String? = null,
    val ptype: Int? = null,
    val pType: Int? = null,
)
