package com.tortetra.navigation.compose.globaldialog

import androidx.compose.foundation.gestures.awaitFirstDown as awaitFirstPointerDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Waits for the first pointer down event.
 *
 * Declared as an extension because the pointer event scope only allows
 * member or extension suspend calls.
 */
internal suspend fun AwaitPointerEventScope.awaitFirstDown(): PointerInputChange = awaitFirstPointerDown()
