package com.drarevik.pratices.ui.tools.errbook.backup

import com.tortetra.base.model.BaseBean

/**
 * 知识点详情
 */
data class ErrNoteBookGroupItemData(
    val group: ErrNoteBookKnowledgeGroup
) : BaseBean()
