/*
 * Serializable envelope with a success flag, code, message and the step-one wrong-count options
 * payload.
 */
package com.tortetra.zalretia.plancreate

import kotlinx.serialization.Serializable

@Serializable
data class ShareUiPlanCreateStep1WrongCountApiResponse(
    val success: Boolean? = null,
    val code: Int? = null,
    val msg: String? = null,
    val data: ShareUiPlanCreateStep1WrongCountOptionsResponse? = null,
)
