/*
 * Serializable filter entry whose fields all default to null, so decoding accepts any missing key.
 */
package com.tortetra.zalretia.plancreate

import kotlinx.serialization.Serializable

@Serializable
data class ShareUiPlanCreateFilterCount(
    val filterType: Int? = null,
    val filterName: String? = null,
    val count: Int? = null,
    val kpCodeList: List<String>? = null
)
