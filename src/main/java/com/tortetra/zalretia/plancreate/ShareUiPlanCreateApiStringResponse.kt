/*
 * Serializable API reply carrying a string payload; any missing field decodes as null.
 */
package com.tortetra.zalretia.plancreate

import kotlinx.serialization.Serializable

@Serializable
data class ShareUiPlanCreateApiStringResponse(
    val success: Boolean? = null,
    val code: Int? = null,
    val msg: String? = null,
    val data: String? = null,
)
