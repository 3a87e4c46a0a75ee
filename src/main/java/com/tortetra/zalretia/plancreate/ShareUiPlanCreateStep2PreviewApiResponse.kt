/*
 * Wraps the step-two preview result in a serializable envelope with success flag, code and
 * message.
 */
package com.tortetra.zalretia.plancreate

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON missing any key still decodes.
 */
@Serializable
data class ShareUiPlanCreateStep2PreviewApiResponse(
    val success: Boolean? = null,
    val code: Int? = null,
    val msg: String? = null,
    val data: ShareUiPlanCreateStep2PreviewResponse? = null
)
