/*
 * Holds a textbook's id, name and knowledge groups, all nullable.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.tortetra.base.model.BaseBean

data class MathKnowledgeCatalogData(
    val textbookId: String?,
    val textbookName: String?,
    val groups: List<MathKnowledgeGroupData>?
) : BaseBean()
