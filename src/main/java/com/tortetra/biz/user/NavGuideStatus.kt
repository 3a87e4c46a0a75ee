/*
 * Gson-mapped per-section guide flags for daily practice, study plan, mistake notebook and parent
 * centre, each defaulting to false.
 */
package com.tortetra.biz.user

import com.google.gson.annotations.SerializedName
import com.tortetra.base.model.BaseBean

data class NavGuideStatus(
    @SerializedName("dailyPractice") val dailyPractice: Boolean = false,
    @SerializedName("studyPlan") val studyPlan: Boolean = false,
    @SerializedName("mistakeNotebook") val mistakeNotebook: Boolean = false,
    @SerializedName("parentCenter") val parentCenter: Boolean = false,
) : BaseBean()
