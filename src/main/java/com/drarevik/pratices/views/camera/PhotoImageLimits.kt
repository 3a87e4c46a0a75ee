/*
 * Bounds a bitmap by a maximum long side and a maximum pixel count. scaledSize computes an exact
 * target size for resampling, while sampleSizeFor finds the power-of-two subsampling whose
 * rounded-up dimensions pass fits.
 */
package com.drarevik.pratices.views.camera

import kotlin.math.floor
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast

/**
 * Upper bounds on a bitmap's long side and pixel count.
 */
internal data class PhotoImageLimits(
    val maxLongSide: Int,
    val maxPixels: Long,
) {
    /**
     * Preserves aspect ratio while keeping every dimension at least one pixel.
     */
    fun scaledSize(width: Int, height: Int): Pair<Int, Int> {
        require(width > 0) { "Failed requirement." }
        require(height > 0) { "Failed requirement." }
        // The scale is the smallest of 1 (never enlarge), the long-side ratio and the square root
        // of the pixel ratio. With 2048 and 3,145,728 pixels, 4000x3000 gives 0.512 for both
        // limits, so the result is 2048x1536.
        val scale = minOf(
            1.0,
            maxLongSide.toDouble() / maxOf(width, height),
            sqrt(maxPixels.toDouble() / (width.toLong() * height)),
        )
        val scaledWidth = floor(
            width * scale
        ).toInt().coerceAtLeast(1).toLong().let { minOf(it, maxPixels).toInt() }
        // Each side is at least 1 after flooring, so the height is capped by maxPixels divided by
        // the width to keep the product within maxPixels.
        val scaledHeight = floor(
            height * scale
        ).toInt().coerceAtLeast(1).toLong().let { minOf(it, maxPixels / scaledWidth).toInt() }
        return scaledWidth to scaledHeight
    }

    fun fits(width: Int, height: Int): Boolean =
        maxOf(width, height) <= maxLongSide && width.toLong() * height <= maxPixels

    /**
     * Smallest power-of-two sample size whose subsampled dimensions fit these limits.
     */
    fun sampleSizeFor(width: Int, height: Int): Int {
        require(width > 0) { "Failed requirement." }
        require(height > 0) { "Failed requirement." }
        var sampleSize = 1
        // Doubling from 1: for 4000x3000 with the limits above, 1 fails and 2 gives 2000x1500,
        // which fits.
        while (!fits(width.scaledBy(sampleSize), height.scaledBy(sampleSize))) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Rounds up, so an odd 3001 at size 2 counts as 1501.
     */
    private fun Int.scaledBy(sampleSize: Int): Int =
        ((this.toLong() + sampleSize - 1) / sampleSize).toInt()
}
