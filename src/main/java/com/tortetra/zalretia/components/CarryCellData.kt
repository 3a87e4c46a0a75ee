/*
 * Models one carry input box: its placement fields are fixed, while its text, horizontal offset
 * and focus are Compose state that recompose readers when set.
 */
package com.tortetra.zalretia.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

class CarryCellData(
    val betweenCol: Int,
    val targetInputIndex: Int,
    val type: String
) {
    var value by mutableStateOf("")
    var offsetX by mutableStateOf(0.dp)
    var isFocused by mutableStateOf(false)
}
