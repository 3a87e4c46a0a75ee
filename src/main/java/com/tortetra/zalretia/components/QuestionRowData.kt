/*
 * An immutable row of column strings plus dot positions, compared by value as a data class.
 */
package com.tortetra.zalretia.components

data class QuestionRowData(
    val columns: List<String>,
    val dotPositions: List<Int>
)
