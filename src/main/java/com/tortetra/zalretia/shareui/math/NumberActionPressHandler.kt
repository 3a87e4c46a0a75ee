/*
 * Turns a press on the delete key into deletions on the current question controller. A quick tap
 * deletes once on release, while holding repeats deletion. The repeat runs as a separate coroutine
 * on the supplied scope and reads the controller through State at each step.
 */
package com.tortetra.zalretia.shareui.math

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.tortetra.zalretia.shareui.math.views.MathQuestionViewController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class NumberActionPressHandler(
    private val coroutineScope: CoroutineScope,
    private val currentControllerState: State<MathQuestionViewController>,
) {
    suspend fun PressGestureScope.onPress(offset: Offset) {
        var hasRepeated = false
        // Holding the key keeps deleting after an initial delay.
        val job = coroutineScope.launch {
            // Holding for 350 ms starts a delete every 80 ms; a one-second hold gives nine
            // deletions (at 350, 430 … 990 ms).
            delay(350)
            while (isActive) {
                hasRepeated = true
                currentControllerState.value.deleteLast()
                delay(80)
            }
        }
        try {
            val released = tryAwaitRelease()
            // A cancelled press (released false) deletes nothing, and no extra delete follows a
            // repeat.
            if (released && !hasRepeated) {
                currentControllerState.value.deleteLast()
            }
        } finally {
            // Stops the repeat on release or cancellation.
            job.cancel()
        }
    }
}
