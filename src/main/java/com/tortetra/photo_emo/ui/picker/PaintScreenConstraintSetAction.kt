/*
 * Snapshots the scope's declared constraints as a RawConstraintSet. If start or end is still
 * unset, both receive the same snapshot. Otherwise the snapshot is offered to the channel with a
 * non-suspending trySend.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.tortetra.photo_emo.ui.picker

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class PaintScreenConstraintSetAction(
    private val scope : ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end : MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : () -> Unit {
    override operator fun invoke() {
        // The local named scope shadows the property. In its own initializer, however, scope still
        // refers to the constructor property.
        val scope = RawConstraintSet(scope.containerObject.clone())
        if(start.value == null || end.value == null) {
            start.value = scope
            end.value = start.value
        } else {
            channel.trySend(scope)
        }
    }
}
