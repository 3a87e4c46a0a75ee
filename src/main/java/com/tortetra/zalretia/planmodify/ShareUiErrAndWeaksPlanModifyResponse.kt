/*
 * Holds a serializable reply for modifying a plan, with option lists, a brief and current
 * selections; every field defaults to null, so JSON lacking any key still decodes.
 */
package com.tortetra.zalretia.planmodify

import com.tortetra.zalretia.plancreate.ShareUiPlanCreateStep2Brief
import kotlinx.serialization.Serializable

@Serializable
data class ShareUiErrAndWeaksPlanModifyResponse(
    val total: Int? = null,
    val dailyProblemCountOptions: List<Int>? = null,
    val dailyOptions: List<Int>? = null,
    val cyclesOptions: List<Int>? = null,
    val brief: ShareUiPlanCreateStep2Brief? = null,
    val selectedDailyProblemCount: Int? = null,
    val selectedPracticeDays: List<Int>? = null
)
