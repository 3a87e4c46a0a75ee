/*
 * Groups pending and failed request types under one selection version, each kept in an
 * insertion-ordered mutable set.
 */
package com.tortetra.zalretia.plancreate

data class PlanCreateRefreshBatch(
    val selectionVersion: Long,
    val pendingRequestTypes: MutableSet<ShareUiPlanCreateRequestType> = linkedSetOf(),
    val failedRequestTypes: MutableSet<ShareUiPlanCreateRequestType> = linkedSetOf(),
)
