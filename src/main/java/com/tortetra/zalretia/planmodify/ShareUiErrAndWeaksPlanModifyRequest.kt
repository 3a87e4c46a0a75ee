/*
 * Holds one plan-modify request as an immutable value: its kind, request id, error-notebook
 * category, plan identity and JSON payload, with selectionVersion and sourceType defaulting to
 * zero.
 */
package com.tortetra.zalretia.planmodify

import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory

data class ShareUiErrAndWeaksPlanModifyRequest(
    val type: ShareUiErrAndWeaksPlanModifyRequestType,
    val requestId: Long,
    val selectionVersion: Long = 0,
    val category: ShareUiErrNotebookCategory,
    val planId: String,
    val planType: Int,
    val sourceType: Int = 0,
    val payloadJson: String = ""
)
