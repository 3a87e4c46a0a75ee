/*
 * Bundles a ListItemType with a total count, a label date, and nullable HighRateErrItemBean and
 * MistakeItemBean lists.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean
import com.tortetra.base.views.print.HighRateErrItemBean

data class ListItemBean(
    val type: ListItemType,
    val totalCount: Int,
    val highRateErr: List<HighRateErrItemBean>?,
    val labelDate: String,
    val errItems: List<MistakeItemBean>?,
) : BaseBean()
