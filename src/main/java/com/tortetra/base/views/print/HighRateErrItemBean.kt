/*
 * Holds one error item's feature, mistake count and rate, display text, and a mutable type.
 */
package com.tortetra.base.views.print

import com.tortetra.base.model.BaseBean

data class HighRateErrItemBean(
    val feature: String?,
    val mistakeCount: Int,
    val mistakeRate: Float,
    val displayText: String?,
    var type: Int
): BaseBean()
