package com.drarevik.pratices.ui.practice.math

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

/** One digit cell of a vertical multiplication (partial product or result). */
class InputCellData(
    val correctValue: String,
    val globalColumn: Int,
    val cellType: String
) {
    var text by mutableStateOf("")
    var isError by mutableStateOf(false)
    /** Checked and right. */
    var isAnswered by mutableStateOf(false)
    var isFocused by mutableStateOf(false)
    /** Horizontal shift of the cell (decimal shift). */
    var width by mutableStateOf(0.dp)
    /** Width of a narrowed cell; 0.dp = full cell. */
    var height by mutableStateOf(0.dp)
}
