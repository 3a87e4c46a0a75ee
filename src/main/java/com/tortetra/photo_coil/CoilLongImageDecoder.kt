/*
 * Decodes an image for Coil from a blocking stream, either as one sampled bitmap or as a set of
 * bitmap regions, depending on the longImage request extra. decode holds a semaphore permit while
 * decodeRegions runs, so concurrency follows the lock passed in.
 */
package com.tortetra.photo_coil

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import androidx.compose.ui.unit.IntSize
import coil3.asImage
import coil3.decode.DecodeResult
import coil3.decode.Decoder
import coil3.decode.ImageSource
import coil3.getExtra
import coil3.request.Options
import coil3.size.Dimension
import coil3.size.Scale
import com.tortetra.photo_emo.data.BitmapRegionHolderDrawable
import com.tortetra.photo_emo.data.CoilRequestExtras
import com.tortetra.photo_emo.data.decodeBitmapRegions
import com.tortetra.photo_emo.data.decodeSampledBitmap
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Without a shared lock, the default permit count is effectively unlimited.
 */
class CoilLongImageDecoder constructor(
    private val source: ImageSource, private val options: Options, private val parallelismLock: Semaphore= Semaphore(Int.MAX_VALUE)
) : Decoder {
    private val longImage = options.getExtra(CoilRequestExtras.longImage)
    override suspend fun decode(): DecodeResult =
        parallelismLock.withPermit {
            // runInterruptible lets coroutine cancellation interrupt the blocking decode thread.
            runInterruptible { decodeRegions(BitmapFactory.Options()) }
        }

    private fun decodeRegions(bmOptions: BitmapFactory.Options): DecodeResult {
        val stream = source.source().inputStream()
        val size = options.size
        // -1 when the requested dimension is not given in pixels
        val width = (size.width as? Dimension.Pixels)?.px?: -1
        val height = (size.height as? Dimension.Pixels)?.px?: -1
        // When longImage is true a single sampled bitmap is decoded; otherwise the image is split
        // into regions held by one drawable.
        return if(longImage) {
            val bitmap = decodeSampledBitmap(stream, IntSize(width, height), bmOptions, options.scale == Scale.FIT)
            DecodeResult(BitmapDrawable(options.context.resources, bitmap).asImage(), bmOptions.inSampleSize > 1)
        } else{
            val bitmap = decodeBitmapRegions(stream, IntSize(width, height), bmOptions, options.scale == Scale.FIT, 2)
            // Marked as sampled if the options report either downsampling or density scaling.
            DecodeResult(BitmapRegionHolderDrawable(bitmap).asImage(), bmOptions.inSampleSize > 1 || bmOptions.inScaled)
        }
    }
}
