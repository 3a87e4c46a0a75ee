package com.tortetra.photo_emo.data

import android.graphics.drawable.Drawable

/**
 * The result for image rendering.
 */
class PhotoResult(
    /**
     * The raw image data.
     */
    val model: Any,
    val drawable: Drawable?,
) {
}
