/*
 * Numbers the three plan-creation steps 1 to 3 through value.
 */
package com.tortetra.zalretia.plancreate

enum class ShareUiPlanCreateStep(val value: Int) {
    Step1(1),
    Step2(2),
    Step3(3)
}
