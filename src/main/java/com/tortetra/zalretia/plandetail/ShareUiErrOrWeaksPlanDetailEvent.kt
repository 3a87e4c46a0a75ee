/*
 * Carries one emitted screen action with its plan id and an optional payload.
 */
package com.tortetra.zalretia.plandetail

data class ShareUiErrOrWeaksPlanDetailEvent(
    val type: ShareUiErrOrWeaksPlanDetailEventType,
    val planId: String,
    val payloadJson: String = "",
)
