/*
 * Bundles a plan's detail, the daily count options, the current count and day selections, a brief
 * and two integer type codes into one response object.
 */
package com.tortetra.zalretia.planmodify

import com.tortetra.zalretia.plancreate.ShareUiPlanCreateBrief
import com.tortetra.zalretia.plandetail.ShareUiErrOrWeaksPlanDetailResponse
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx.serialization treats each key as optional and fills
 * any absent one with null.
 */
@Serializable
data class ShareUiErrAndWeaksPlanModifyInitResponse(
    val detail: ShareUiErrOrWeaksPlanDetailResponse? = null,
    val dailyOptions: List<Int>? = null,
    val selectedDailyProblemCount: Int? = null,
    val selectedPracticeDays: List<Int>? = null,
    val brief: ShareUiPlanCreateBrief? = null,
    val planType: Int? = null,
    val sourceType: Int? = null
)
