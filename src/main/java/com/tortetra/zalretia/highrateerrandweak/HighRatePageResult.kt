/*
 * Serializable page of knowledge groups; a missing items field decodes to null.
 */
package com.tortetra.zalretia.highrateerrandweak

import com.tortetra.zalretia.errnotebook.ErrNoteBookKnowledgeGroup
import kotlinx.serialization.Serializable

@Serializable
data class HighRatePageResult(
    val items: List<ErrNoteBookKnowledgeGroup>? = null,

)
