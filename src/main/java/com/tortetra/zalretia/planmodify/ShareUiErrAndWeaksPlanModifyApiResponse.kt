/*
 * Serializable reply envelope; each field defaults to null, so JSON missing any key still decodes.
 */
package com.tortetra.zalretia.planmodify

import kotlinx.serialization.Serializable

@Serializable
data class ShareUiErrAndWeaksPlanModifyApiResponse(
    val success: Boolean? = null,
    val code: Int? = null,
    val msg: String? = null,
    val data: ShareUiErrAndWeaksPlanModifyResponse? = null,
)
