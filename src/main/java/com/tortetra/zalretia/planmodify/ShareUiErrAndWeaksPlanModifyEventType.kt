/*
 * Fixed set of kinds that ShareUiErrAndWeaksPlanModifyEvent.type can take.
 */
package com.tortetra.zalretia.planmodify

enum class ShareUiErrAndWeaksPlanModifyEventType {
    Back,
    SubmitModify,
    StopPlan,
    SubmitModifySuccess,
    StopPlanSuccess,
    ShowToast,
}
