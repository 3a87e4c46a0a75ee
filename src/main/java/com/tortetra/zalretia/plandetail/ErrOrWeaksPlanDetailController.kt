/*
 * Turns a plan's status code into a detail status; codes -2 through 2 map directly, with 1 giving
 * Running through the else branch.
 */
package com.tortetra.zalretia.plandetail

internal fun resolvePlanDetailStatus(
    planStatus: Int?,
    fallbackStatus: Int?,
    completedDate: String?,
): ShareUiErrOrWeaksPlanDetailStatus {
    if (planStatus in setOf(-2, -1, 0, 1, 2)) {
        return when (planStatus) {
            -2 -> ShareUiErrOrWeaksPlanDetailStatus.Stopped
            -1 -> ShareUiErrOrWeaksPlanDetailStatus.Pending
            0 -> ShareUiErrOrWeaksPlanDetailStatus.Paused
            2 -> ShareUiErrOrWeaksPlanDetailStatus.Completed
            else -> ShareUiErrOrWeaksPlanDetailStatus.Running
        }
    }
    if (!completedDate.isNullOrBlank() && planStatus == 2) {
        return ShareUiErrOrWeaksPlanDetailStatus.Completed
    }
    // Only reached for null or unknown codes; a null planStatus uses fallbackStatus instead.
    return ShareUiErrOrWeaksPlanDetailStatus.fromValue(planStatus ?: fallbackStatus)
}
