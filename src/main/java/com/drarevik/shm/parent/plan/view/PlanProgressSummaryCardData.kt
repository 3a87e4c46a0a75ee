/*
 * Holds the ready-to-show texts, Compose colors and integer progress values for a plan progress
 * summary card.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.ui.graphics.Color
import com.tortetra.base.model.BaseBean

/**
 * Equality and copy cover every constructor property; statusAction defaults to null, so callers
 * may leave it out.
 */
data class PlanProgressSummaryCardData(
    val title: String,
    val progressStatusText: String,
    val progressStatusTextColor: Color,
    val progressStatusBackgroundColor: Color,
    val progressLabel: String,
    val currentProgress: Int,
    val expectedProgress: Int,
    val progressLagLevel: Int,
    val expectedEndDateText: String,
    val practiceProgressText: String,
    val statusAction: PlanStatusAction? = null,
) : BaseBean() {
}
