/*
 * Pairs a knowledge group with a subgroup so both pass along as one value.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean

data class ErrNoteBookSubGroupItemData(
    val group: ErrNoteBookKnowledgeGroup,
    val subGroup: ErrNoteBookSubGroup,
): BaseBean()
