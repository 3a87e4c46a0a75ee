/*
 * Maps tap gestures onto the photo state through detectTapGestures. A double tap zooms in from
 * scale 1 and otherwise resets. Long press and press are passed through. A single tap exits either
 * through transitionTargetState or through onTapExit.
 */
package com.tortetra.photo_emo.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// 点击检测
internal suspend fun PointerInputScope.detectGesturePhotoTaps(
    containerWidth: Float,
    imageWidth: Float,
    containerHeight: Float,
    imageHeight: Float,
    scaleHandler: (center: Offset, factor: Float, isPan: Boolean) -> Unit,
    reset: () -> Unit,
    targetScale: MutableState<Float>,
    onLongPress: (() -> Unit)?,
    shouldTransitionExit: Boolean,
    onTapExit: (Boolean) -> Unit,
    transitionTargetState: MutableState<Boolean>,
    onPress: suspend PressGestureScope.(Offset) -> Unit,
) {
    detectTapGestures(
        // 双击放大，已放大时重置
        onDoubleTap = { center ->
            if (targetScale.value == 1f) {
                val zoom = (containerWidth / imageWidth).coerceAtLeast(containerHeight / imageHeight)
                // The zoom is the factor that fills the container on the looser axis, and it is
                // used only between 1.25 and 2. Example: container 1080×2400 with image 1080×1600
                // gives 1.5, while image 1080×1200 gives exactly 2, which falls back to 2.
                scaleHandler(
                    center, if (zoom > 1.25f && zoom < 2f) zoom else 2f, true
                )
            } else reset()
        },
        onLongPress = {
            onLongPress?.invoke()
        },
        onPress = {
            onPress(it)
        },
        onTap = {
            if (shouldTransitionExit) {
                // When shouldTransitionExit is false, onTapExit is called instead.
                transitionTargetState.value = false
            } else onTapExit(false)
        }
    )
}
