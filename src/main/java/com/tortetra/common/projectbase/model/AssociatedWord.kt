/*
 * Holds a word with an optional translation and relevance, serializable with kotlinx.
 */
package com.tortetra.common.projectbase.model

import kotlinx.serialization.Serializable

@Serializable
data class AssociatedWord(
    val word: String,
    val translate: String? = "",
    val relevance: Float? = 0f
)
