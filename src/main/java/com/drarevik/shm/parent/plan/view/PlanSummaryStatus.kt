/*
 * Holds a status label and value with a required value color, unlike PlanSummaryStat's themed
 * default.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.ui.graphics.Color
import com.tortetra.base.model.BaseBean

data class PlanSummaryStatus(
    val label: String,
    val value: String,
    val valueColor: Color
) : BaseBean()
