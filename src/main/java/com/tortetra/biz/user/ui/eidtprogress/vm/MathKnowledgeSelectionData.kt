/*
 * Holds an enableExtend flag and a list of zsdCodes, both nullable.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.tortetra.base.model.BaseBean

data class MathKnowledgeSelectionData(
    val enableExtend: Boolean?,
    val zsdCodes: List<String>?
) : BaseBean()
