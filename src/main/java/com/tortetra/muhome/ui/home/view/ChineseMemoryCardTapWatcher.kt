/*
 * Suspends through one gesture: it reports a press to onChildDown, then reads events until the
 * tracked pointer is no longer pressed.
 */
package com.tortetra.muhome.ui.home.view

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * 在主通道等待按下（子课件已消费也能感知），通知 onChildDown 后等待该指针抬起。
 */
internal suspend fun AwaitPointerEventScope.chineseMemoryCardTapWatcher(
    onChildDown: () -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val pointerId = down.id
    onChildDown()
    var event = awaitPointerEvent()
    // The loop also ends if the tracked pointer is absent from an event.
    while (event.changes.firstOrNull { change -> change.id == pointerId }?.pressed == true) {
        event = awaitPointerEvent()
    }
}
