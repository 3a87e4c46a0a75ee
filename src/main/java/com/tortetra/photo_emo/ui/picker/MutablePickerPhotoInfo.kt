/*
 * Mutable per-photo state: its drawable and mosaic bitmaps cached by integer key.
 */
package com.tortetra.photo_emo.ui.picker

import android.graphics.drawable.Drawable
import androidx.compose.ui.graphics.ImageBitmap

internal class MutablePickerPhotoInfo(
    var drawable: Drawable?,
    var mosaicBitmapCache: MutableMap<Int, ImageBitmap> = mutableMapOf()
)
