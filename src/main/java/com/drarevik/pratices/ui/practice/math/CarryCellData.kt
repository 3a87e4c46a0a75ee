/*
 * Holds one carry cell, with text, highlight and width kept as Compose state, so a change
 * recomposes whatever reads them.
 */
package com.drarevik.pratices.ui.practice.math

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

/**
 * 进位输入格数据
 */
class CarryCellData(
    val betweenCol: Int,
    val targetInputIndex: Int,
    val cellType: String
) {
    var text by mutableStateOf("")
    var highlighted by mutableStateOf(false)
    var width by mutableStateOf(0.dp)
}
