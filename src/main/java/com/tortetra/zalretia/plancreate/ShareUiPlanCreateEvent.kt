/*
 * Describes one plan-creation event, tagged by kind, category and wizard step, defaulting to the
 * first.
 */
package com.tortetra.zalretia.plancreate

import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory

/**
 * Plan type and JSON payload default to null and empty when unused.
 */
data class ShareUiPlanCreateEvent(
    val type: ShareUiPlanCreateEventType,
    val step: ShareUiPlanCreateStep = ShareUiPlanCreateStep.Step1,
    val category: ShareUiErrNotebookCategory,
    val planType: ShareUiPlanCreatePlanType? = null,
    val payloadJson: String = "",
)
