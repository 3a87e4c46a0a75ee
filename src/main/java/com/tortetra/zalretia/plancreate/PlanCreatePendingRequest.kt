/*
 * Pairs a request id with the selection version it belongs to.
 */
package com.tortetra.zalretia.plancreate

data class PlanCreatePendingRequest(
    val requestId: Long,
    val selectionVersion: Long,
)
