/*
 * Holds practice figures (a count and a correct rate) alongside codes and text, with every field
 * nullable.
 */
package com.tortetra.zalretia.plandetail

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx decoding accepts input with any of these keys
 * missing.
 */
@Serializable
data class ShareUiErrOrWeaksPlanDetailKnowledgePracticeStat(
    val kpCode: String? = null,
    val groupCode: String? = null,
    val content: String? = null,
    val displayText: String? = null,
    val practiceCount: Int? = null,
    val correctRate: Double? = null,

)
