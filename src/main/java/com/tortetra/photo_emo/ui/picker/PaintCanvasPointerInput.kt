/*
 * Installs the paint-canvas touch handling, one stroke per gesture. awaitEachGesture waits for all
 * pointers to lift before it starts the next paintCanvasTouch.
 */
package com.tortetra.photo_emo.ui.picker

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.paintCanvasPointerInput(
    currentLayer : PaintEditLayer,
    layoutInfo : PickerPhotoLayoutInfo,
    onTouchBegin : () -> Unit,
    currentLayerState : MutableState<PaintEditLayer>,
    onTouchEnd : (PaintEditLayer) -> Unit
) {
    awaitEachGesture {
        paintCanvasTouch(currentLayer,layoutInfo,onTouchBegin,currentLayerState,onTouchEnd)
    }
}
