/*
 * Serializable model pairing an index with QuestionOption choices and answer strings, all nullable
 * with defaults.
 */
package com.tortetra.common.projectbase.model

import kotlinx.serialization.Serializable

@Serializable
data class PoetryWords(
    val index: Int? = 0,
    val options: List<QuestionOption>? = emptyList(),
    val answers: List<String>? = emptyList()
)
