/*
 * Snapshots a ConstraintLayoutScope's container as a RawConstraintSet each time it is invoked. The
 * first call seeds both the start and end states with that one set. Later calls offer new sets to
 * the channel and leave the states unchanged. The Suppress annotation grants access to internal
 * library members.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.tortetra.biz.user.vip.pay

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class PayPageRelayoutAction(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : Function0<Unit> {
    override fun invoke() {
        // The first pass stores the constraint set, later ones send it through the channel.
        val set = RawConstraintSet(scope.containerObject.clone())
        if (start.value != null && end.value != null) {
            // trySend does not suspend; if the channel cannot accept the set, it is dropped.
            channel.trySend(set)
        } else {
            start.value = set
            // Both states now hold the same instance, so later calls take the channel branch.
            end.value = start.value
        }
    }
}
