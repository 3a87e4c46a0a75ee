/*
 * Animates scrolling so a step sits 100 px below the top, clamped at 0.
 */
package com.drarevik.pratices.ui.practice.math

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToStepY(scrollState: ScrollState, stepY: Float) {
    // A stepY of 60 gives -40, which is clamped to 0.
    val target = (stepY - 100f).coerceAtLeast(0f).toInt()
    scrollState.animateScrollTo(target)
}
