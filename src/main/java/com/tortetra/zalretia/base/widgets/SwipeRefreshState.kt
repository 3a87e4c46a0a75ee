/*
 * Tracks the drag and refresh state of a pull-to-refresh indicator and exposes only its position.
 * onPull adds up the drag and places the indicator directly, onRelease either snaps it back or
 * calls onRefresh, and setRefreshing moves it to or from the refreshing offset. Every animation
 * runs in scope and goes through one MutatorMutex, so a newer target cancels an older one.
 */
package com.tortetra.zalretia.base.widgets

import androidx.compose.animation.core.animate
import androidx.compose.foundation.MutatorMutex
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.pow

internal class SwipeRefreshState(
    private val scope: CoroutineScope,
    private val canRefresh: () -> Boolean,
    private val onRefresh: () -> Unit,
    refreshingOffset: Float,
    threshold: Float,
) {

    /**
     * mutate cancels a still-running animation of the same priority, so the latest target always
     * replaces an earlier one.
     */
    private val mutatorMutex = MutatorMutex()

    private var refreshingState by mutableStateOf(false)

    var position by mutableFloatStateOf(0f)
        private set

    private var distancePulled by mutableFloatStateOf(0f)
    /**
     * Only half of the raw drag counts, so the indicator moves at half the finger's speed.
     */
    private val adjustedDistancePulled by derivedStateOf { distancePulled * 0.5f }

    private var thresholdPx by mutableFloatStateOf(threshold)
    private var refreshingOffsetPx by mutableFloatStateOf(refreshingOffset)

    // How far down the indicator is, relative to the threshold.
    private val progress by derivedStateOf { adjustedDistancePulled / thresholdPx }

    private fun animateIndicatorTo(offset: Float) {
        scope.launch {
            mutatorMutex.mutate {
                // Starts from the current position, so an interrupted animation continues from
                // where it stopped.
                animate(
                    initialValue = position,
                    targetValue = offset,
                ) { value, _ ->
                    position = value
                }
            }
        }
    }

    /**
     * Follows the drag up to the threshold, then resists: with threshold 100 and adjusted pull
     * 150, progress 1.5 gives tension 0.5 - 0.0625 = 0.4375, so 143.75; the clamp at 2 caps it at
     * twice the threshold.
     */
    private fun calculateIndicatorPosition(): Float = when {
        adjustedDistancePulled <= thresholdPx -> adjustedDistancePulled
        else -> {
            val overScrollTop = (abs(progress) - 1.0f).coerceIn(0f, 2f)
            val tensionPercent = overScrollTop - overScrollTop.pow(2) / 4
            val extraOffset = thresholdPx * tensionPercent
            thresholdPx + extraOffset
        }
    }

    /**
     * Returns the drag actually used; the pull never goes below zero, so pulled 10 with delta -30
     * gives 0 and returns -10.
     */
    fun onPull(pullDelta: Float): Float {
        if (refreshingState) return 0f // Already refreshing, do nothing

        val newOffset = (distancePulled + pullDelta).coerceAtLeast(0f)
        val dragConsumed = newOffset - distancePulled
        distancePulled = newOffset
        position = calculateIndicatorPosition()
        return dragConsumed
    }

    fun onRelease() {
        if (refreshingState || adjustedDistancePulled <= thresholdPx) {
            animateIndicatorTo(if (refreshingState) refreshingOffsetPx else 0f)
        } else if (!canRefresh()) {
            distancePulled = 0f
            animateIndicatorTo(0f)
            return
        } else {
            // The indicator returns to 0 here and reaches refreshingOffsetPx only once
            // setRefreshing(true) is called.
            animateIndicatorTo(0f)
            onRefresh()
        }
        distancePulled = 0f
    }

    fun setRefreshing(value: Boolean) {
        if (refreshingState != value) {
            refreshingState = value
            // Clearing the pull keeps a later onRelease from judging a stale drag.
            distancePulled = 0f
            animateIndicatorTo(if (value) refreshingOffsetPx else 0f)
        }
    }

    fun setRefreshingOffset(value: Float) {
        refreshingOffsetPx = value
        // When not refreshing, the new offset is used at the next setRefreshing(true).
        if (refreshingState) {
            animateIndicatorTo(value)
        }
    }

    fun setThreshold(value: Float) {
        // The current position is not recomputed; the new threshold applies from the next onPull
        // or onRelease.
        thresholdPx = value
    }
}
