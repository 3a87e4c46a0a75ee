/*
 * Places a decimal point by column and digit position, the only fields used for equality; its
 * correct, error and focus flags are Compose state.
 */
package com.drarevik.pratices.ui.practice.math

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 小数点
 */
data class DecimalCellData(
    val column: Int,  // 在第几列之间
    val digitPosition: Int   // 小数点后第几位
) {
    var isCorrect by mutableStateOf(false)
    var isError by mutableStateOf(false)
    var isFocused by mutableStateOf(false)
}
