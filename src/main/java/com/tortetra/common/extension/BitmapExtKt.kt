/*
 * Builds a Palette of up to 16 colors from the bitmap and returns its most populous swatch.
 */
package com.tortetra.common.extension

import android.graphics.Bitmap
import androidx.palette.graphics.Palette

/**
 * 选择位图中样本量最高的色板作为主色候选。
 *
 * @return 当前位图中出现频率最高的色板。
 */
fun Bitmap.findMostPopulousSwatch(): Palette.Swatch {
    // An area of 0 turns off downscaling, so every pixel is sampled; the !! throws when no swatch
    // is produced.
    return Palette.Builder(this)
        .resizeBitmapArea(0)
        .maximumColorCount(16)
        .generate()
        .swatches
        .maxByOrNull { it.population }!!
}
