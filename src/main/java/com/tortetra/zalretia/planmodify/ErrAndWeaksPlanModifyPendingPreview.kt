/*
 * Holds a request id and a selection version together as one immutable value.
 */
package com.tortetra.zalretia.planmodify

internal data class ErrAndWeaksPlanModifyPendingPreview(
    val requestId: Long,
    val selectionVersion: Long,
)
