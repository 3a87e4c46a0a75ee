/*
 * After each composition, copies the layout scope's current constraints. On the first passes it
 * seeds both start and end with the copy; once both exist it offers the copy to channel for
 * whatever consumes it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

class ConstraintLayoutEffect(
    private val scope: ConstraintLayoutScope,
    private val start: androidx.compose.runtime.MutableState<androidx.constraintlayout.compose.RawConstraintSet?>,
    private val end: androidx.compose.runtime.MutableState<androidx.constraintlayout.compose.RawConstraintSet?>,
    private val channel: kotlinx.coroutines.channels.Channel<androidx.constraintlayout.compose.RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        // Cloning keeps the published set intact when the next pass calls scope.reset.
        val constraintSet = RawConstraintSet(scope.containerObject.clone())
        if (start.value == null || end.value == null) {
            // Before both sets exist they take the new set directly
            start.value = constraintSet
            end.value = start.value
        } else {
            // trySend never suspends; if the channel cannot take the set, the result is ignored
            // and this snapshot is dropped.
            channel.trySend(constraintSet)
        }
    }
}
