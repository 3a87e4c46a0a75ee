/*
 * Holds one knowledge point's zsdCode, zsdName and integer status, each nullable.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.tortetra.base.model.BaseBean

data class MathKnowledgePointData(
    val zsdCode: String?,
    val zsdName: String?,
    val status: Int?
) : BaseBean()
