/*
 * One named, coded group of items; serialization fills omitted fields with null defaults.
 */
package com.tortetra.zalretia.highrateerrandweak

import kotlinx.serialization.Serializable

@Serializable
data class HighRateMasteryWeakGroup(
    val groupName: String? = null,
    val groupCode: String? = null,
    val items: List<HighRateMasteryWeakItem>? = null
)
