/*
 * Decoding a group requires id and name; missing options become an empty list and missing
 * isMultiple becomes false, though both also accept an explicit null.
 */
package com.tortetra.zalretia.plancreate

import kotlinx.serialization.Serializable

@Serializable
data class ShareUiPlanCreateGroup(
    val id: String,
    val name: String,
    val options: List<ShareUiPlanCreateGroupOption>? = emptyList(),
    val isMultiple: Boolean? = false
)
