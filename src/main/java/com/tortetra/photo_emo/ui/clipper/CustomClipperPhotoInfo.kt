package com.tortetra.photo_emo.ui.clipper

import android.graphics.drawable.Drawable
import androidx.compose.ui.geometry.Rect

/**
 * What the clipper knows of the shown photo: the focus frame on screen ([containerRect]), the
 * photo's current scale and on-screen rect ([ratio], [cropRect]) and its loaded [drawable].
 */
class CustomClipperPhotoInfo(
    var containerRect: Rect,
    var ratio: Float = 1f,
    var cropRect: Rect? = null,
    var drawable: Drawable? = null,
)

/** The "no focus area given" value: the clipper then centres its own frame. */
fun defaultFocusArea(): Rect = Rect.Zero
