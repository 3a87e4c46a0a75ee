package com.tortetra.base.views

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Holds the strokes shown by HandwritingView. It is a snapshot list, so any change redraws the
 * canvas.
 */
class HandwritingController(
    val paths: SnapshotStateList<PathInfo>
) {
    fun clear() {
        paths.clear()
    }
    
    // Removes the most recently drawn path, if any
    fun removeAllPaths() {
        paths.removeLastOrNull()
    }
}
