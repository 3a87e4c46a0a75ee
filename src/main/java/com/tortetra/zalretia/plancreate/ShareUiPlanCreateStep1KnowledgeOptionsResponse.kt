/*
 * Serializable response holding knowledge point groups; an absent list decodes to null.
 */
package com.tortetra.zalretia.plancreate

import kotlinx.serialization.Serializable

@Serializable
data class ShareUiPlanCreateStep1KnowledgeOptionsResponse(
    val knowledgePointList: List<ShareUiPlanCreateKnowledgePointGroup>? = null,
)
