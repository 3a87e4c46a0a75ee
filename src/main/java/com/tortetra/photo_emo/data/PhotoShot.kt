/*
 * Tracks a photo's provider with a mutable window offset, pixel size and drawable, and derives
 * bounds and aspect ratio from them.
 */
package com.tortetra.photo_emo.data

import android.graphics.drawable.Drawable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize

class PhotoShot(
    val photoProvider: PhotoProvider,
    var offsetInWindow: Offset?,
    var size: IntSize?,
    var photo: Drawable?,
) {

    val bounds: Rect?
        get() {
            val size = size?.let {
                Size(it.width.toFloat(), it.height.toFloat())
            }
            // Null unless both offset and size exist and neither side is zero; offset (10,20) with
            // size 200x100 gives left 10, top 20, right 210, bottom 120.
            return if (offsetInWindow == null || size == null || size.width == 0f || size.height == 0f) null
            else Rect(offset = offsetInWindow!!, size = size)
        }

    val aspectRatio: Float
        get() {
            val providerAspectRatio = photoProvider.getAspectRatio()
            // A positive provider ratio wins; otherwise a 400x300 drawable gives 1.33, and without
            // usable drawable dimensions the provider's value is returned unchanged.
            return if (providerAspectRatio > 0f) {
                providerAspectRatio
            } else {
                val drawable = photo
                if (drawable == null || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
                    providerAspectRatio
                } else drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight
            }
        }
}
