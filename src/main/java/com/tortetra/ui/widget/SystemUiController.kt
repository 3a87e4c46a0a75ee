package com.tortetra.ui.widget

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Backed by snapshot state, so setting darkIcons recomposes readers such as
 * SystemUiControllerProvider.
 */
@Stable
class SystemUiController(darkIcons: Boolean) {
    /**
     * Getter for the status bar dark icons
     */
    var darkIcons by mutableStateOf(darkIcons)
}
