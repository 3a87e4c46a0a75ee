/*
 * Serializable record of a group, holding its mistakes and nested subgroups.
 */
package com.tortetra.zalretia.errnotebook

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the input still decode.
 */
@Serializable
data class ErrNoteBookKnowledgeGroup(
    val groupId:Int?=null,
    val groupCode:String?=null,
    val groupName:String?=null,
    val mistakeCount:Int?=null,
    val mistakes:List<ErrNoteBookMistakeItem>?=null,
    val subGroups:List<ErrNoteBookSubGroup>?=null
)
