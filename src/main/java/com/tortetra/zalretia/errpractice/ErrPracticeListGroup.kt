/*
 * Pairs a shared display group with its list of rows; internal, so visible only within this
 * module.
 */
package com.tortetra.zalretia.errpractice

import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakDisplayGroup

internal data class ErrPracticeListGroup(
    val group: ShareUiHighRateErrAndWeakDisplayGroup,
    val rows: List<ErrPracticeListRow>,
)
