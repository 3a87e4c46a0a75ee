/*
 * Clears Compose focus without forcing it, so captured focus is kept.
 */
package com.drarevik.pratices.ui.practice.math

import androidx.compose.ui.focus.FocusManager

internal fun releaseFocus(focusManager: FocusManager) {
    focusManager.clearFocus(force = false)
}
