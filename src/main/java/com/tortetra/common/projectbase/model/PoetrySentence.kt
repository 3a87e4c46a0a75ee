/*
 * Serializable model holding an index, a list of PoetryWords parts and a suffix string, all
 * nullable with defaults.
 */
package com.tortetra.common.projectbase.model

import kotlinx.serialization.Serializable

@Serializable
data class PoetrySentence(
    val index: Int? = 0,
    val parts: List<PoetryWords>? = emptyList(),
    val suffix: String? = ""
)
