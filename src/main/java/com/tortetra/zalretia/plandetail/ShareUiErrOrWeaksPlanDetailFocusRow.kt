/*
 * Holds one serializable row of plan detail focus data, and every field is nullable with a null
 * default, so a row can be only partly filled.
 */
package com.tortetra.zalretia.plandetail

import kotlinx.serialization.Serializable

/**
 * Because each property has a default, kotlinx.serialization treats all of them as optional, and a
 * key missing from the input decodes to null; ptype and pType, and kidAnswers and kidAnswer, are
 * distinct properties bound to distinct keys.
 */
@Serializable
data class ShareUiErrOrWeaksPlanDetailFocusRow(
    val knowledgeId: Long? = null,
    val kpCode: String? = null,
    val groupCode: String? = null,
    val problemContent: String? = null,
    val problemTag: String? = null,
    val question: String? = null,
    val title: String? = null,
    val questionType: Int? = null,
    val ptype: Int? = null,
    val pType: Int? = null,
    val isRight: Boolean? = null,
    val subtitle: String? = null,
    val tag: String? = null,
    val displayText: String? = null,
    val content: String? = null,
    val answers: List<String>? = null,
    val kidAnswers: List<String>? = null,
    val kidAnswer: List<String>? = null,
    val mistakeCount: Int? = null,
    val errorTotal: Int? = null,
    val knowledgeErrorCount: Int? = null,
    val appearTotal: Int? = null,
    val pid: String? = null,
)
