/*
 * Serializable pair of optional count lists; each list defaults to null when its key is absent.
 */
package com.tortetra.zalretia.plancreate

import kotlinx.serialization.Serializable

@Serializable
data class ShareUiPlanCreateStep1WrongCountOptionsResponse(
    val filterCounts: List<ShareUiPlanCreateFilterCount>? = null,
    val errorRateCounts: List<ShareUiPlanCreateFilterCount>? = null
)
