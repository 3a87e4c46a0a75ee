/*
 * Carries two integer totals with nullable lists of HighRateErrItemBean entries and weakness
 * problem strings.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean
import com.tortetra.base.views.print.HighRateErrItemBean

data class HighRateErrResData(
    val mistakeTotal: Int,
    val conditionTotal: Int,
    val itemList: List<HighRateErrItemBean>?,
    val weaknessProblems: List<String>?
) : BaseBean()
