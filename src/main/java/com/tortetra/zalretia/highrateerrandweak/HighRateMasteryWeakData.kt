/*
 * Serializable holder of a total count and groups; absent fields become null.
 */
package com.tortetra.zalretia.highrateerrandweak

import kotlinx.serialization.Serializable

@Serializable
data class HighRateMasteryWeakData(
    val totalCount: Int? = null,
    val groups: List<HighRateMasteryWeakGroup>? = null
)
