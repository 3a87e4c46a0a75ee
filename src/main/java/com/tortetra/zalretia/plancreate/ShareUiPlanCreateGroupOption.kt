/*
 * Serializable option holding an id, a display name and a nullable hint.
 */
package com.tortetra.zalretia.plancreate

import kotlinx.serialization.Serializable

@Serializable
data class ShareUiPlanCreateGroupOption(
    val id: String,
    val name: String,
    val hint: String?
)
