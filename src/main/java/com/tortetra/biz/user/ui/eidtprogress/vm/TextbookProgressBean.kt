/*
 * Holds one subject's textbook progress: grade, textbook, current units and summary, each of which
 * may be null.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.tortetra.base.model.BaseBean

data class TextbookProgressBean(
    val grade: Int?,
    val textbookId: String?,
    val currentUnitSummary: String?,
    val textbookName: String?,
    val currentUnits: List<String>?
) : BaseBean()
