/*
 * Serializable response envelope whose fields all default to null, so JSON with missing keys still
 * decodes.
 */
package com.tortetra.zalretia.highrateerrandweak

import kotlinx.serialization.Serializable

@Serializable
data class HighRateTopKnowledgePointsResponse(
    val success: Boolean? = null,
    val code: Int? = null,
    val msg: String? = null,
    val data: HighRateTopKnowledgePointsData? = null
)
