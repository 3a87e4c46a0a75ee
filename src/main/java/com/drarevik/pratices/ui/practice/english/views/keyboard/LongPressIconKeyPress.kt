package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset

import com.tortetra.common.util.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * LongPressIconKey press handling with long press repeat
 * Long-press (500ms initial, repeats every 100ms while continuously pressing)
 *
 * Logic:
 * 1. Detect first press - execute onClick() IMMEDIATELY
 * 2. Wait 500ms for first long-press detection
 * 3. Then continuously repeat onLongPressRepeat() every 100ms while finger is pressed
 * 4. Stop on release/cancel - cancel the repeat job
 */
internal suspend fun PressGestureScope.longPressIconKeyPress(
    offset: Offset,
    interactionSource: MutableInteractionSource,
    scope: CoroutineScope,
    onClick: () -> Unit,
    onLongPressRepeat: () -> Unit
) {
    // Emit Press interaction first
    val press = PressInteraction.Press(offset)
    // Emitted before anything else so the pressed indication shows at once. The Release or Cancel
    // below must reuse this same instance to end it.
    interactionSource.emit(press)

    // Start repeat job (handles onClick first, then onLongPress repeats)
    val repeatJob = scope.launch {
        Logger.error("LongPressIconKey", "-----------Click Triggered")
        // Execute single tap action IMMEDIATELY on press
        onClick()
        // Wait 500ms for first long-press detection
        delay(500)
        // Now continuously repeat every 100ms while coroutine is active
        while (isActive) {
            Logger.error("LongPressIconKey", "-----------Repeat Triggered")
            onLongPressRepeat()
            // The first repeat comes after 500 ms, then one every 100 ms. A 1-second hold gives
            // repeats at about 500, 600, 700, 800 and 900 ms. The delay is also where cancellation
            // stops the loop.
            delay(100)
        }
    }

    // The finally block cancels the job on every exit path, so repeats never outlast the press.
    try {
        // Wait for release or cancellation
        tryAwaitRelease()
        interactionSource.emit(PressInteraction.Release(press))
    } catch (e: Exception) {
        // On an exception the press ends with Cancel instead of Release, so the pressed state is
        // still cleared.
        interactionSource.emit(PressInteraction.Cancel(press))
    } finally {
        // Stop the repeat job immediately
        repeatJob.cancel()
    }
}
