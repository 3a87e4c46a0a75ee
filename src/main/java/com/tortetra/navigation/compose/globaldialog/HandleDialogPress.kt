package com.tortetra.navigation.compose.globaldialog

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Press handler for a dialog button.
 *
 * Marks the button as pressed unless it is disabled, waits for the press
 * to be released or cancelled and always clears the pressed state afterwards.
 */
suspend fun handleDialogPress(
    pressScope: PressGestureScope,
    offset: Offset,
    isEnable: MutableState<Boolean>?,
    pointerInput: androidx.compose.ui.input.pointer.PointerInputScope,
    isPress: MutableState<Boolean>
) {
    // A null isEnable counts as enabled; only an explicit false keeps the press state off.
    if (isEnable != null && !isEnable.value) {
        isPress.value = false
    } else {
        isPress.value = true
    }
    try {
        pressScope.tryAwaitRelease()
    } finally {
        // Runs on cancellation too, so the pressed state never stays set after the gesture.
        isPress.value = false
    }
}
