package com.tortetra.photo_emo.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.compose.ui.unit.IntSize
import java.io.InputStream
import kotlin.math.max

/** Decodes one region of a large image on demand and keeps the result. */
class BitmapRegionLoader(private val decoder: BitmapRegionDecoder, private val rect: Rect, private val sampleSize: Int) {
    private var bitmap: Bitmap? = null

    @Synchronized
    fun load(): Bitmap? {
        bitmap?.let { return it }
        return decoder.decodeRegion(rect, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            .also { bitmap = it }
    }
}

/** One horizontal strip of a long image: its displayed size and the loader of its pixels. */
class BitmapRegionProvider(val width: Int, val height: Int, val loader: BitmapRegionLoader)

/** The strips of a long image, top to bottom, with the displayed size of the whole image. */
class BitmapRegions(val width: Int, val height: Int, val providers: List<BitmapRegionProvider>)

/** Carries the [regions] of a long image through coil; drawing it draws the strips loaded so far. */
class BitmapRegionHolderDrawable(val regions: BitmapRegions) : Drawable() {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    override fun getIntrinsicWidth() = regions.width

    override fun getIntrinsicHeight() = regions.height

    override fun draw(canvas: Canvas) {
        val clip = canvas.clipBounds
        var top = 0
        for (region in regions.providers) {
            val dst = Rect(0, top, region.width, top + region.height)
            if (Rect.intersects(clip, dst)) {
                region.loader.load()?.let {
                    canvas.drawBitmap(it, null, dst, paint)
                }
            }
            top += region.height
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}

/**
 * The largest power-of-two sample that keeps the image at least [size] (or, with [fit], within it).
 * A non-positive side of [size] does not limit.
 */
private fun sampleSizeFor(width: Int, height: Int, size: IntSize, fit: Boolean): Int {
    var sample = 1
    fun fits(s: Int): Boolean {
        val w = width / (s * 2)
        val h = height / (s * 2)
        val okW = size.width <= 0 || w >= size.width
        val okH = size.height <= 0 || h >= size.height
        return if (fit) okW || okH else okW && okH
    }
    while (width / (sample * 2) > 0 && height / (sample * 2) > 0 && (size.width > 0 || size.height > 0) && fits(sample)) {
        sample *= 2
    }
    return sample
}

/** Decodes [stream] sampled down towards [size]; [options] reports the sample used. */
fun decodeSampledBitmap(stream: InputStream, size: IntSize, options: BitmapFactory.Options, fit: Boolean): Bitmap {
    val bytes = stream.use { it.readBytes() }
    options.inJustDecodeBounds = true
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    options.inJustDecodeBounds = false
    options.inSampleSize = sampleSizeFor(options.outWidth, options.outHeight, size, fit)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        ?: throw IllegalStateException("Unable to decode the image")
}

/**
 * Splits the image of [stream] into strips about as tall as [size] (sampled to its width) and
 * decodes the first [preloadCount] of them at once; the rest decode when shown.
 */
@Suppress("DEPRECATION")
fun decodeBitmapRegions(
    stream: InputStream,
    size: IntSize,
    options: BitmapFactory.Options,
    fit: Boolean,
    preloadCount: Int,
): BitmapRegions {
    val bytes = stream.use { it.readBytes() }
    val decoder = BitmapRegionDecoder.newInstance(bytes, 0, bytes.size, false)
        ?: throw IllegalStateException("Unable to decode the image")
    val width = decoder.width
    val height = decoder.height
    val sample = sampleSizeFor(width, height, IntSize(size.width, -1), fit)
    options.inSampleSize = sample
    val stripHeight = max(1, if (size.height > 0) size.height * sample else width)
    val providers = (0 until height step stripHeight).map { top ->
        val bottom = minOf(height, top + stripHeight)
        BitmapRegionProvider(
            max(1, width / sample), max(1, (bottom - top) / sample),
            BitmapRegionLoader(decoder, Rect(0, top, width, bottom), sample)
        )
    }
    providers.take(preloadCount).forEach { it.loader.load() }
    return BitmapRegions(max(1, width / sample), providers.sumOf { it.height }, providers)
}
