/*
 * Serializable with kotlinx.serialization; each stroke list is nullable and defaults to empty when
 * absent.
 */
package com.tortetra.common.projectbase.model

import kotlinx.serialization.Serializable

@Serializable
data class ChineseWordWriterData(
    val strokes: List<String>? = emptyList(),
    val medians:List<List<List<Int>>>? = emptyList(),
    val radStrokes:List<Int>? = emptyList()
)
