/*
 * Writes each value it is called with into maskAlpha, letting a suspend producer drive that
 * Compose state.
 */
package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.runtime.MutableFloatState

private class HighRateMaskAlphaUpdater(
    private val maskAlpha: MutableFloatState
) : suspend (Float) -> Unit {
    override suspend fun invoke(value: Float) {
        maskAlpha.floatValue = value
    }
}
