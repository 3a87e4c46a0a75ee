/*
 * Records a single finger stroke into a paint layer's path. The first touch moves the path to the
 * pointer's position, and each later event for that pointer adds a line segment. Throughout the
 * stroke, the layer is written into the shared state, and the callbacks bracket the stroke.
 */
package com.tortetra.photo_emo.ui.picker

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

internal suspend fun AwaitPointerEventScope.paintCanvasTouch(
    currentLayer: PaintEditLayer,
    layoutInfo: PickerPhotoLayoutInfo,
    onTouchBegin: () -> Unit,
    currentLayerState: MutableState<PaintEditLayer>,
    onTouchEnd: (PaintEditLayer) -> Unit
) {
    val firstDown = awaitFirstDown()

    // The down event is consumed only when it is a real press transition, that is, when pressed
    // differs from previousPressed.
    if (firstDown.pressed != firstDown.previousPressed) {
        firstDown.consume()
    }
    // Map the pointer position into the photo's coordinate space.
    currentLayer.path.moveTo(
        (firstDown.position.x - layoutInfo.contentBounds.left) / layoutInfo.scale,
        (firstDown.position.y - layoutInfo.contentBounds.top) / layoutInfo.scale
    )
    onTouchBegin()
    do {
        // Only the first pointer is followed, matched by id. Events from other fingers leave the
        // path untouched.
        val pointerChange = awaitPointerEvent().changes.find { it.id == firstDown.id }
        if (pointerChange != null) {
            // Only an actual movement is consumed. An event with a zero position change still adds
            // a lineTo at the same point.
            if (pointerChange.positionChange() != Offset.Zero) {
                pointerChange.consume()
            }
            currentLayer.path.lineTo(
                (pointerChange.position.x - layoutInfo.contentBounds.left) / layoutInfo.scale,
                (pointerChange.position.y - layoutInfo.contentBounds.top) / layoutInfo.scale
            )
            // Writes the layer back into the shared state after every point, so observers of
            // currentLayerState see the stroke in progress.
            currentLayerState.value = currentLayer
        }
    } while (
        pointerChange == null || pointerChange.pressed
    );

    // Reached once the tracked pointer reports not pressed, so onTouchEnd gets the finished
    // stroke.
    onTouchEnd(currentLayer)
}
