package com.tortetra.zalretia.plandetail

/**
 * Holds one math practice row, with count and correct rate kept as display text.
 */
internal data class PlanDetailMathPracticeRow(
    val title: String,
    val practiceCount: String,
    val correctRate: String,
)
