/*
 * One division answer cell: the expected value and placement are fixed, while the typed input and
 * the error, correct and selected flags are Compose state.
 */
package com.drarevik.pratices.ui.practice.math

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class DivisionInputCell(
    val correctValue: String,
    val stepIndex: Int,
    val type: String,
    val position: Int
) {
    var input by mutableStateOf("")
    var isError by mutableStateOf(false)
    var isCorrect by mutableStateOf(false)
    var isSelected by mutableStateOf(false)
}
