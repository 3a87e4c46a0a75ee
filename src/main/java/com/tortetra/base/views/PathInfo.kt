/*
 * Bundles a Path with the color and stroke width to draw it with.
 */
package com.tortetra.base.views

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

data class PathInfo(
    val path: Path = Path(),
    val color: Color = Color.Black,
    val strokeWidth: Float = 5f
)
