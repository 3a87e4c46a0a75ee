/*
 * Clears keyboard focus from whichever field holds it.
 */
package com.tortetra.zalretia.components

import androidx.compose.ui.focus.FocusManager

fun clearVerticalMultiplicationFocus(
    focusManager: FocusManager
) {
    focusManager.clearFocus()
}
