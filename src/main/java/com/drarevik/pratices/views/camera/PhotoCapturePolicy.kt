package com.drarevik.pratices.views.camera

import kotlin.ranges.coerceAtLeast

/**
 * Image limits for a captured photo and for its preview.
 */
internal data class PhotoCapturePolicy(
    val photo: PhotoImageLimits,
    val preview: PhotoImageLimits,
) {
    /**
     * Narrows the photo limits to the currently available memory; the result
     * never exceeds the photo limits.
     */
    fun computeLimits(availableBytes: Long, lowMemory: Boolean): PhotoImageLimits {
        // Negative input counts as zero and the result is at least 1. Example: 64 MiB available
        // gives 4,194,304 pixels, or half that under low memory.
        val available = (availableBytes.coerceAtLeast(0L) / 16L).coerceAtLeast(1L)
        // Low memory lowers the long side to 2048 at most and never raises it above the photo
        // limit.
        val longSide = if (lowMemory) minOf(photo.maxLongSide, 2048) else photo.maxLongSide
        val pixels = minOf(photo.maxPixels, if (lowMemory) available / 2 else available).coerceAtLeast(1L)
        return PhotoImageLimits(longSide, pixels)
    }

    internal companion object {
        const val BUDGET_SHARES = 6
        const val MEBIBYTE = 1_048_576L
        const val GIBIBYTE = 1_073_741_824L
        const val ARGB8888_BYTES = 4L

        /**
         * Creates photo and preview limits from the heap limit, the total device
         * memory and the low-RAM flag.
         */
        fun create(
            heapBytes: Long,
            totalMemoryBytes: Long,
            lowRam: Boolean,
        ): PhotoCapturePolicy {
            // 4096 needs a heap of at least 768 MiB and at least 6 GiB of total memory. 3072 needs
            // neither flag nor a low-RAM device, a heap over 256 MiB and over 3 GiB total.
            // Anything else gets 2048.
            val source = if (!lowRam && heapBytes > 256 * MEBIBYTE && totalMemoryBytes > 3L * GIBIBYTE) {
                if (heapBytes >= 768 * MEBIBYTE && totalMemoryBytes >= 6L * GIBIBYTE) 4096 else 3072
            } else {
                2048
            }
            // Example: a 512 MiB heap with 8 GiB total gives min(178,956,970, 536,870,912,
            // 402,653,184) / 6 = 29,826,161 bytes.
            val pool = minOf(
                heapBytes / 3,
                totalMemoryBytes / 16,
                384 * MEBIBYTE,
            ) / BUDGET_SHARES
            // With that pool the viewfinder gets 5,965,232 bytes. The photo gets the rest at four
            // bytes per pixel, 5,965,232 pixels, under the 3072 cap of 7,077,888.
            val viewfinderBytes = minOf(8 * MEBIBYTE, pool / 5)
            return PhotoCapturePolicy(
                photo = PhotoImageLimits(
                    maxLongSide = source,
                    maxPixels = minOf(
                        source.toLong() * source.toLong() * 3 / 4,
                        (pool - viewfinderBytes) / ARGB8888_BYTES,
                    ).coerceAtLeast(1L),
                ),
                preview = PhotoImageLimits(
                    maxLongSide = 2048,
                    maxPixels = (viewfinderBytes / ARGB8888_BYTES).coerceAtLeast(1L),
                ),
            )
        }
    }
}
