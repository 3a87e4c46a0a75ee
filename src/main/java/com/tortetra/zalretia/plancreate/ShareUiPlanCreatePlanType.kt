/*
 * Two plan types, each carrying a fixed integer value: 1 or 2.
 */
package com.tortetra.zalretia.plancreate

enum class ShareUiPlanCreatePlanType(val value: Int) {
    HighRateErr(1), Weak(2)
}
