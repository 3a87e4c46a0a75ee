package com.tortetra.zalretia.plandetail

import androidx.compose.ui.graphics.Color

/**
 * Describes one practice bar with its label, legend text, integer value and drawing color.
 */
internal data class PlanDetailPracticeBarItem(
    val label: String,
    val legend: String,
    val value: Int,
    val color: Color,
)
