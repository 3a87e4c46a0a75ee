/*
 * Bridges a pointer input scope to the zoomable-image gesture handling by opening an
 * awaitPointerEventScope and handing the scale and offset states, the scale limits, the
 * constraints and the default image size unchanged to the zoomableImageGestures call made inside
 * it.
 */
package com.tortetra.base.views.bitmappreview

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize

/**
 * 可缩放图片的手势处理逻辑
 */
internal suspend fun PointerInputScope.zoomableImageGestures(
    minScale: Float,
    maxScale: Float,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    constraints: MutableState<Constraints>,
    defaultImageSize: MutableState<IntSize>
) {
    awaitPointerEventScope {
        zoomableImageGestures(minScale, maxScale, scale, offsetX, offsetY, constraints, defaultImageSize)
    }
}
