/*
 * Holds a feed's primary color in Compose state, so composables reading color recompose when
 * colorState changes.
 */
package com.tortetra.ui.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

class BaseFeedTheme(primary: Color) {

    val colorState: MutableState<Color> = mutableStateOf(primary)
    val color: Color
        get() = colorState.value

}
