/*
 * Holds a knowledge point's zsdCode, zsdName and status, none of them nullable.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.tortetra.base.model.BaseBean

data class MathKnowledgePointUi(
    val zsdCode: String,
    val zsdName: String,
    val status: Int
) : BaseBean()
