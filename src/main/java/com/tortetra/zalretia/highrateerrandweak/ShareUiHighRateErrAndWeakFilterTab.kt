/*
 * Gives each filter tab a fixed integer value: HighRateErr is 1 and Weak is 2.
 */
package com.tortetra.zalretia.highrateerrandweak

enum class ShareUiHighRateErrAndWeakFilterTab(
    val value: Int,
) {
    HighRateErr(1),
    Weak(2),
}
