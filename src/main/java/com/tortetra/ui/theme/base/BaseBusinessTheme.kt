/*
 * Wraps one primary color in Compose snapshot state and exposes it read-only through color.
 */
package com.tortetra.ui.theme.base

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

class BaseBusinessTheme(primary: Color) {

    private val colorState: MutableState<Color> = mutableStateOf(primary)

    val color: Color
        get() = colorState.value

}
