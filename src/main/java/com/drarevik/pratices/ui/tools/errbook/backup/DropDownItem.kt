/*
 * Holds a unit's id and name plus an optional textbook id defaulting to empty.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean

data class DropDownItem(
    val unitId: Int,
    val unitName: String,
    val textbookId: String?=""
): BaseBean()
