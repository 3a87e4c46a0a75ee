/*
 * Holds a progress submission: textbook id, subject code, selected units and current unit.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.tortetra.base.model.BaseBean

data class SubmitProgressBean(
    val textbookId: String,
    val subject: Int,
    val unitList: List<String>,
    val currentUnit: String
) : BaseBean()
