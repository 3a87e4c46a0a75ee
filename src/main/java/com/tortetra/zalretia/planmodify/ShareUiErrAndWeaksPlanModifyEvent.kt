/*
 * Event record; only type and planId must be given, the rest have defaults.
 */
package com.tortetra.zalretia.planmodify

data class ShareUiErrAndWeaksPlanModifyEvent(
    val type: ShareUiErrAndWeaksPlanModifyEventType,
    val planId: String,
    val planType: Int = 0,
    val sourceType: Int = 0,
    val payloadJson: String = "",
)
