/*
 * Holds one record for kotlinx.serialization in which each of the twelve properties is nullable
 * and defaults to null.
 */
package com.tortetra.zalretia.plandetail

import kotlinx.serialization.Serializable

/**
 * Since every default is null, decoding accepts input that omits any field, and under default Json
 * settings null-valued properties are left out when encoding.
 */
@Serializable
data class ShareUiErrOrWeaksPlanDetailGroupRangeItem(
    val knowledgeId: Long? = null,
    val kpCode: String? = null,
    val groupCode: String? = null,
    val content: String? = null,
    val displayText: String? = null,
    val completed: Boolean? = null,
    val errorTotal: Int? = null,
    val appearTotal: Int? = null,
    val consecutiveCorrect: Int? = null,
    val practiceStatus: Int? = null,
    val pid: String? = null,
    val tag: String? = null,
)
