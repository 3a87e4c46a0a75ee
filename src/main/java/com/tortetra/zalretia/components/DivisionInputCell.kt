/*
 * Models one long-division answer box: its expected value and placement are fixed, while the
 * entered text and the error, correct and focus flags are Compose state.
 */
package com.tortetra.zalretia.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class DivisionInputCell(
    val correctValue: String,
    val stepIndex: Int,
    val type: String,
    val position: Int
) {
    var value by mutableStateOf("")
    var isError by mutableStateOf(false)
    var isCorrect by mutableStateOf(false)
    var isFocused by mutableStateOf(false)
}
