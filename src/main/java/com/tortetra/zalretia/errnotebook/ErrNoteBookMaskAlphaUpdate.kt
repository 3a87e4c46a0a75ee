/*
 * Copies each float the flow emits into the given Compose state until collection ends or is
 * cancelled.
 */
package com.tortetra.zalretia.errnotebook

import androidx.compose.runtime.MutableFloatState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun Flow<Float>.updateMaskAlpha(
    maskAlpha: MutableFloatState,
) {
    collectLatest { value ->
        maskAlpha.floatValue = value
    }
}
