/*
 * Holds one problem's content, date and mistake count, plus a nullable tag, MistakeItemTag tip,
 * kidAnswer and status.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean

data class MistakeItemBean(
    val summaryDate: String,
    val problemContent: String,
    val problemTag: String?,
    val mistakeCount: Int,
    val tip: MistakeItemTag?,
    val kidAnswer: String?,
    val status: String?,
) : BaseBean()
