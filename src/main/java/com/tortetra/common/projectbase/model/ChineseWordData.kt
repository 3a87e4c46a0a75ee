/*
 * Carries one Chinese word's reading, strokes and meaning as a serializable value whose fields are
 * all nullable.
 */
package com.tortetra.common.projectbase.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires text because it has no default, though an explicit null is accepted; other
 * missing fields take their defaults.
 */
@Serializable
data class ChineseWordData(
    val text: String?,
    val pinyin: String? = "",
    val radical: String? = "",
    val strokeCount: Int? = 0,
    val strokeSequence: List<String>? = emptyList(),
    val writerData: ChineseWordWriterData? = null,
    val structure: String? = "",
    val meaning: String? = "",
    val focusIndex: Int? = 0
)
