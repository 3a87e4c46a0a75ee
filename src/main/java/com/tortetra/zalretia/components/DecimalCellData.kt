/*
 * Locates a decimal slot and tracks its status as Compose state.
 */
package com.tortetra.zalretia.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 小数专用的数据模型
 */
data class DecimalCellData(
    val betweenCol: Int,
    val digitIndex: Int
) {
    /**
     * These are body properties, so equals and copy ignore these flags.
     */
    var isActive by mutableStateOf(false)
    var isError by mutableStateOf(false)
    var isCorrect by mutableStateOf(false)
}
