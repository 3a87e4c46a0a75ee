/*
 * Bundles one plan-creation request: its kind, ID, selection version (default 0), step (default
 * Step1), category, plan type and JSON payload string.
 */
package com.tortetra.zalretia.plancreate

import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory

data class ShareUiPlanCreateRequest(
    val type: ShareUiPlanCreateRequestType,
    val requestId: Long,
    val selectionVersion: Long = 0L,
    val step: ShareUiPlanCreateStep = ShareUiPlanCreateStep.Step1,
    val category: ShareUiErrNotebookCategory,
    val planType: ShareUiPlanCreatePlanType,
    val payloadJson: String = ""
)
