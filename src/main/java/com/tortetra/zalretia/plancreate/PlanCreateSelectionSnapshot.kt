/*
 * Pairs a textbook id with the options selected in two steps.
 */
package com.tortetra.zalretia.plancreate

data class PlanCreateSelectionSnapshot(
    val textbookId: String,
    val step1: List<PlanCreateSelectedOptionSnapshot>,
    val step2: List<PlanCreateSelectedOptionSnapshot>,
)
