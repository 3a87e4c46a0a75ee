/*
 * Groups a nullable list of MistakeItemBean entries under one summaryDate string.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean

data class MistakeGroupBean(
    val summaryDate: String,
    val mistakes: List<MistakeItemBean>?
) : BaseBean()
