/*
 * Snapshots the constraint layout's current container constraints and routes each snapshot. The
 * first snapshot seeds both the start and end states. Once both are set, later snapshots go to the
 * channel as the next target. The file-level suppression permits reaching internal members such as
 * containerObject.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.tortetra.photo_emo.ui.picker

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import kotlinx.coroutines.channels.Channel

/**
 * 更新约束；如果启动过渡动画则进行动画过渡
 */
internal class PhotoPickerConstraintSetUpdater(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : () -> Unit {
    override fun invoke() {
        updateConstraintSet()
    }

    fun updateConstraintSet() {
        // Cloning keeps the snapshot fixed while the scope's container is edited afterwards.
        val rawConstraintSet = RawConstraintSet(scope.containerObject.clone())  // 存下此时的最新约束，区分 start / end
        if (start.value != null && end.value != null) {  // 如果是进行过渡动画
            // trySend does not suspend; if the channel cannot accept the value, it is dropped.
            channel.trySend(rawConstraintSet)  // 最后状态的约束，交给 channel
        } else {
            start.value = rawConstraintSet
            // Both states now hold the same snapshot, so the next call takes the channel branch.
            end.value = start.value
        }
    }
}
