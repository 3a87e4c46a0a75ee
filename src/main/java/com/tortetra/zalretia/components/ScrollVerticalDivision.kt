/*
 * Scrolls so stepY sits 100 pixels below the top; for example, stepY 60 clamps to 0.
 */
package com.tortetra.zalretia.components

import androidx.compose.foundation.ScrollState

suspend fun scrollVerticalDivision(
    scrollState: ScrollState,
    stepY: Float,
) {
    val targetY = (stepY - 100).coerceAtLeast(0f).toInt()
    scrollState.animateScrollTo(targetY)
}
