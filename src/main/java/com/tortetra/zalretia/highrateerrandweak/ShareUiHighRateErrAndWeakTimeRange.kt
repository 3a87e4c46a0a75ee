/*
 * Gives each time range an integer code: Days15 is 1, CurrentSemester 3.
 */
package com.tortetra.zalretia.highrateerrandweak

enum class ShareUiHighRateErrAndWeakTimeRange(val value: Int) {
    Days15(1),
    Days30(2),
    CurrentSemester(3),
}
