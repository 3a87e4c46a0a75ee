/*
 * Describes one subtype's mistakes; mistakeCount is stored apart from the list, so nothing here
 * keeps the two equal.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean

data class ErrNoteBookSubGroup(
    val subType: String?,
    val subTypeName: String?,
    val mistakeCount: Int?,
    val mistakes: List<ErrNoteBookMistakeItem>?,
): BaseBean()
