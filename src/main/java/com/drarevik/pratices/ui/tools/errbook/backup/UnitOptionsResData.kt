/*
 * Holds one unit option (grade, semester, label, textbook id, nullable lesson drop-down list) as a
 * BaseBean.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean

data class UnitOptionsResData(
    val grade: Int,
    val semester: Int,
    val label: String,
    val textbookId: String?,
    val lessonList: List<DropDownItem>?
) : BaseBean() {
}
