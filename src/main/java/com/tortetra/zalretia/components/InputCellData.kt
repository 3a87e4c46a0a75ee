/*
 * Pairs one cell's fixed expected answer and column with Compose state, so anything reading it
 * recomposes whenever its entry or flags change.
 */
package com.tortetra.zalretia.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

class InputCellData(
    val correctValue: String,
    val globalCol: Int,
    val type: String
) {
    var value by mutableStateOf("")
    var isError by mutableStateOf(false)
    var isCorrect by mutableStateOf(false)
    var isFocused by mutableStateOf(false)
    /**
     * The layout position and width start at zero until something sets them.
     */
    var offsetX by mutableStateOf(0.dp)
    var cellWidth by mutableStateOf(0.dp)
}
