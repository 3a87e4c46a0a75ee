/*
 * Holds a grade, semester and list of point items, none nullable.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.tortetra.base.model.BaseBean

data class MathKnowledgeGroupUi(
    val grade: Int,
    val semester: Int,
    val items: List<MathKnowledgePointUi>
) : BaseBean()
