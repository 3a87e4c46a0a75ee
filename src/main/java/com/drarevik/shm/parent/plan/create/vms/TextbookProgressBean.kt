/*
 * Holds one subject's textbook progress as parsed data: grade, textbook id and name, current-unit
 * summary, and current units.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.tortetra.base.model.BaseBean

data class TextbookProgressBean(
    val grade: Int?,
    val textbookId: String?,
    val currentUnitSummary: String?,
    val textbookName: String?,
    val currentUnits: MutableList<String>?) : BaseBean() {
}
