/*
 * Holds mutable geometry for dragging an edit layer and tests whether a drag point falls inside
 * the delete area.
 */
package com.tortetra.photo_emo.ui.picker

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

internal class MutableDragInfo(
    var deleteAreaOffset: Offset = Offset.Zero,

    var deleteAreaSize: IntSize = IntSize.Zero,

    var editLayerCenter: Offset = Offset.Zero
) {
    /**
     * The offset is relative to editLayerCenter, and comparisons are strict, so a point exactly on
     * an edge counts as outside.
     */
    fun isInDeleteArea(offset: Offset): Boolean {
        val actualOffset = editLayerCenter + offset
        return actualOffset.x > deleteAreaOffset.x && actualOffset.x < deleteAreaOffset.x + deleteAreaSize.width
                && actualOffset.y > deleteAreaOffset.y && actualOffset.y < deleteAreaOffset.y + deleteAreaSize.height
    }
}
