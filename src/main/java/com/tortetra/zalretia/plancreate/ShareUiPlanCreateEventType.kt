/*
 * Lists the kinds of event a plan-creation flow can emit.
 */
package com.tortetra.zalretia.plancreate

enum class ShareUiPlanCreateEventType {
    Back,
    StepChanged,
    ViewTask,
    ShowToast,
}
