/*
 * Holds one grade and semester with its knowledge points, all fields nullable.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.tortetra.base.model.BaseBean

data class MathKnowledgeGroupData(
    val grade: Int?,
    val semester: Int?,
    val knowledgePoints: List<MathKnowledgePointData>?
) : BaseBean()
