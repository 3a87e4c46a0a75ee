package com.drarevik.pratices.views.camera

import android.graphics.Bitmap

/**
 * Model class to keep the captured photo and its preview together.
 */
data class CapturedPhoto(
    val bitmap: Bitmap,
    val previewBitmap: Bitmap,
) {
    /**
     * After this call neither bitmap may be drawn. A shared instance is recycled exactly once.
     */
    fun recycleBitmaps() {
        // Only recycle the preview if it's a separate instance
        if (previewBitmap !== bitmap && !previewBitmap.isRecycled) {
            previewBitmap.recycle()
        }
        if(!bitmap.isRecycled) {
            bitmap.recycle()
        }
    }

}
