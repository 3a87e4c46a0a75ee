/*
 * Turns nested-scroll pull deltas into an indicator offset. onPull grows the pulled distance and
 * recomputes position, onRelease either fires the refresh callback or springs back, and
 * setRefreshing moves the indicator between rest and the refreshing offset. Every animation runs
 * through one MutatorMutex in the given scope, so a new target cancels the one in flight.
 */
package com.tortetra.ui.widget

import androidx.compose.animation.core.animate
import androidx.compose.foundation.MutatorMutex
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.pow

/**
 * Pull and refresh state of [SwipeRefresh]: [position] follows half the finger travel, eases off past
 * the threshold, and rests at the refreshing offset while refreshing.
 */
class SwipeRefreshState(
    private val scope: CoroutineScope,
    private val onRefreshState: State<() -> Unit>,
    private val refreshingOffsetPx: Float,
    private val thresholdPx: Float,
) {
    private val mutatorMutex = MutatorMutex()
    private var refreshing by mutableStateOf(false)
    private var distancePulled by mutableFloatStateOf(0f)
    private val adjustedDistancePulled by derivedStateOf { distancePulled * 0.5f }

    var position by mutableFloatStateOf(0f)
        private set

    private fun animateIndicatorTo(offset: Float) {
        scope.launch {
            mutatorMutex.mutate {
                animate(initialValue = position, targetValue = offset) { value, _ -> position = value }
            }
        }
    }

    private fun calculateIndicatorPosition(): Float = if (adjustedDistancePulled <= thresholdPx) {
        adjustedDistancePulled
    } else {
        // Past the threshold the extra pull is damped. With threshold 100 and a half-distance of
        // 150, tension is 0.5 and the position is 100 + 100 × (0.5 − 0.0625) = 143.75. Tension is
        // capped at 2, so the position never passes 200.
        val tension = (abs(adjustedDistancePulled / thresholdPx) - 1f).coerceIn(0f, 2f)
        thresholdPx + thresholdPx * (tension - tension.pow(2) / 4)
    }

    fun onPull(pullDelta: Float): Float {
        if (refreshing) return 0f
        // Pulling back cannot go below zero: at 10 with a delta of −30 the new offset is 0, and
        // −10 is reported as consumed.
        val newOffset = (distancePulled + pullDelta).coerceAtLeast(0f)
        val consumed = newOffset - distancePulled
        distancePulled = newOffset
        position = calculateIndicatorPosition()
        return consumed
    }

    fun onRelease(velocity: Float): Float {
        if (refreshing) return 0f
        // refreshing is read after the callback, so the indicator heads for the refreshing offset
        // only if the callback has already called setRefreshing(true).
        if (adjustedDistancePulled > thresholdPx) onRefreshState.value.invoke()
        animateIndicatorTo(if (refreshing) refreshingOffsetPx else 0f)
        val consumed = if (distancePulled == 0f || velocity < 0f) 0f else velocity
        distancePulled = 0f
        return consumed
    }

    @JvmName("updateRefreshing")
    fun setRefreshing(value: Boolean) {
        if (refreshing != value) {
            refreshing = value
            distancePulled = 0f
            animateIndicatorTo(if (value) refreshingOffsetPx else 0f)
        }
    }
}
