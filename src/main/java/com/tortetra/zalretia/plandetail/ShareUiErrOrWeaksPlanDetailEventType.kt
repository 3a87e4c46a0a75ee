/*
 * Lists the actions the plan detail controller reports to its host.
 */
package com.tortetra.zalretia.plandetail

enum class ShareUiErrOrWeaksPlanDetailEventType {
    Back,
    AdjustPlan,
    ViewFullStudyRecord,
    Practice,
}
