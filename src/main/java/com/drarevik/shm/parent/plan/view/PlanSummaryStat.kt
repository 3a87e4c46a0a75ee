/*
 * Holds a summary value and label; its color defaults to the app theme's primary color, read when
 * constructed.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.ui.graphics.Color
import com.tortetra.base.model.BaseBean
import com.tortetra.ui.theme.getAppTheme

data class PlanSummaryStat(
    val value: String,
    val label: String,
    val valueColor: Color = getAppTheme().primaryColor
) : BaseBean()
