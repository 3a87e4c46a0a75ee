/*
 * Turns a frame drawn over the camera preview into pixels of the captured image. toBufferRect maps
 * the frame through two CameraX output transforms into buffer coordinates and clips it to the
 * buffer. cropAndRotate cuts such a rectangle out of a bitmap, rotates it and scales it to a
 * requested size. The object holds no state.
 */
package com.drarevik.pratices.views.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import androidx.annotation.OptIn
import androidx.camera.view.TransformExperimental
import androidx.camera.view.transform.CoordinateTransform
import androidx.camera.view.transform.OutputTransform
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Crop math and bitmap cropping for the viewfinder frame.
 */
@OptIn(TransformExperimental::class)
internal object ViewfinderCropper {
    /**
     * Maps a frame given in preview coordinates to a crop rectangle inside the camera buffer.
     */
    fun toBufferRect(
        frameInPreview: RectF,
        previewTransform: OutputTransform,
        bufferTransform: OutputTransform,
        bufferBounds: Rect,
        previewRotationDegrees: Int,
        bufferRotationDegrees: Int,
    ): Rect {
        require(!frameInPreview.isEmpty && !bufferBounds.isEmpty) { "Failed requirement." }

        // Relative rotation kept in 0..359 for inputs in that range, e.g. preview 90 and buffer
        // 270 give (90 - 270 + 360) % 360 = 180.
        val targetRotation = (
            previewRotationDegrees - bufferRotationDegrees + 360
        ) % 360
        // preRotate acts on this copy, so the matrix read from bufferTransform stays unchanged.
        val matrix = Matrix(bufferTransform.matrix)
        matrix.preRotate(targetRotation.toFloat())
        // For quarter turns the target's sides swap, so a 4000x3000 buffer at 90 degrees becomes
        // 3000x4000.
        val targetSize = if (targetRotation == 90 || targetRotation == 270) {
            Size(bufferBounds.height(), bufferBounds.width())
        } else {
            Size(bufferBounds.width(), bufferBounds.height())
        }
        val coordinateTransform = CoordinateTransform(previewTransform, OutputTransform(matrix, targetSize))
        // mapRect rewrites the copy in place, leaving frameInPreview untouched.
        val frameInBuffer = RectF(frameInPreview).also(coordinateTransform::mapRect)

        // Every mapped coordinate must be finite.
        listOf(frameInBuffer.left, frameInBuffer.top, frameInBuffer.right, frameInBuffer.bottom).forEach {
            // NaN also fails this comparison, so both NaN and infinite coordinates are rejected
            // before rounding.
            require(abs(it) <= Float.MAX_VALUE) { "Failed requirement." }
        }

        // Each edge is clamped into the buffer, so a frame partly outside is clipped. A frame
        // fully outside collapses to zero width or height and fails the check below.
        val cropRect = Rect(
            frameInBuffer.left.roundToInt().coerceIn(bufferBounds.left, bufferBounds.right),
            frameInBuffer.top.roundToInt().coerceIn(bufferBounds.top, bufferBounds.bottom),
            frameInBuffer.right.roundToInt().coerceIn(bufferBounds.left, bufferBounds.right),
            frameInBuffer.bottom.roundToInt().coerceIn(bufferBounds.top, bufferBounds.bottom),
        )

        require(cropRect.isEmpty.not()) {
            "The viewfinder frame does not intersect the camera buffer"
        }
        return cropRect
    }

    /**
     * Returns [source] itself when nothing changes; otherwise draws the rotated
     * [rect] of [source] into a new bitmap of [outputSize].
     */
    fun cropAndRotate(
        source: Bitmap,
        rect: Rect,
        rotationDegrees: Int,
        outputSize: Size,
    ): Bitmap {
        // This returns the same object, so recycling the result would also recycle source.
        if (rotationDegrees == 0 && rect == Rect(0, 0, source.width, source.height) &&
            outputSize.width == source.width && outputSize.height == source.height
        ) {
            return source
        }

        val result = Bitmap.createBitmap(outputSize.width, outputSize.height, Bitmap.Config.ARGB_8888)
        return try {
            // For 90 or 270 degrees the drawing rectangle uses the output's swapped sides. For
            // example, output 1080x1920 at 90 draws 1920x1080, which fills 1080x1920 once rotated.
            val rotated = rotationDegrees % 180 != 0
            val drawWidth = if (rotated) outputSize.height else outputSize.width
            val drawHeight = if (rotated) outputSize.width else outputSize.height
            Canvas(result).run {
                // Translating to the centre before rotating turns the image about its middle. The
                // destination rectangle is centred on the origin.
                translate(outputSize.width / 2f, outputSize.height / 2f)
                rotate(rotationDegrees.toFloat())
                drawBitmap(
                    source,
                    rect,
                    RectF(-drawWidth / 2f, -drawHeight / 2f, drawWidth / 2f, drawHeight / 2f),
                    Paint(Paint.FILTER_BITMAP_FLAG),
                )
            }
            result
        } catch (throwable: Throwable) {
            // Only the new bitmap is freed before rethrowing; source is left as it was.
            result.recycle()
            throw throwable
        }
    }

}
