/*
 * Lists the five kinds of plan-modify request a request can carry.
 */
package com.tortetra.zalretia.planmodify

enum class ShareUiErrAndWeaksPlanModifyRequestType {
    Init,
    Detail,
    Preview,
    Update,
    StopPlan
}
