package com.tortetra.photo_emo.ui.picker

import androidx.compose.ui.geometry.Rect

/**
 * Where the edited photo lies on screen ([contentBounds]) and how much it is scaled, so touches can
 * be mapped into the photo's own coordinates.
 */
internal class PickerPhotoLayoutInfo(val contentBounds: Rect, val scale: Float)
