/*
 * Serializable group with a list of codes, id, code and name; every field defaults to null, so
 * kotlinx.serialization decodes input that lacks any of these keys.
 */
package com.tortetra.zalretia.plancreate

import kotlinx.serialization.Serializable

@Serializable
data class ShareUiPlanCreateKnowledgePointGroup(
    val kpCodeList: List<String>? = null,
    val groupId: Int? = null,
    val groupCode: String? = null,
    val groupName: String? = null
)
