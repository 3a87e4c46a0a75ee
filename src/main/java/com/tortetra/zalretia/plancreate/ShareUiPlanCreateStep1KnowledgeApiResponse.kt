/*
 * Serializable envelope for the step-one knowledge reply, whose success, code, message and data
 * are all nullable and default to null.
 */
package com.tortetra.zalretia.plancreate

import kotlinx.serialization.Serializable

@Serializable
internal data class ShareUiPlanCreateStep1KnowledgeApiResponse(
    val success: Boolean? = null,
    val code: Int? = null,
    val msg: String? = null,
    val data: ShareUiPlanCreateStep1KnowledgeOptionsResponse? = null
)
