/*
 * Encodes bitmaps as Base64 text or data URLs, shrinks an image read from a Uri until its JPEG
 * form is at most 1.5 MB, loads asset images, cuts a quadrilateral region out of a bitmap, and
 * prepares a non-shrinking upscaled copy for OCR. The object keeps no state, so calls do not
 * depend on each other, except that createOcrBitmap returns an OcrBitmap whose scale factors
 * scaleCoordinateForOcr divides by. On their normal return paths the methods recycle the bitmaps
 * they create unless that bitmap is the result, and cropByCorners and createOcrBitmap never
 * recycle the caller's source.
 */
package com.drarevik.pratices.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.util.Base64
import com.tortetra.common.projectbase.model.PRWordCoordinate
import com.tortetra.common.util.Logger
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.InvalidParameterException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.roundToInt

object BitmapFileUtil {

    /**
     * @param bitmap 需要转换的 Bitmap。
     * @param compressFormat 压缩格式，通常是 JPEG 或 PNG。
     * @param quality 压缩质量 (0-100)。对于 JPEG，此值有效；对于 PNG，此参数会被忽略。
     * @param base64Flags Base64 编码标志，默认为 Base64.NO_WRAP (不换行)。
     * @return 转换后的 Base64 字符串，如果转换失败则返回 null。
     */
    fun encodeToBase64(
        bitmap: Bitmap?,
        compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        quality: Int = 80,
        base64Flags: Int = Base64.NO_WRAP // 默认不换行
    ): String? {
        // A null bitmap returns null before the try block, so no stream is created.
        if (bitmap == null) {
            Logger.debug("Debug", "Input bitmap is null.")
            return null
        }

        var byteArrayOutputStream: ByteArrayOutputStream? = null
        try {
            byteArrayOutputStream = ByteArrayOutputStream()
            // A false result is treated as failure, and whatever was written to the stream is
            // discarded.
            val success = bitmap.compress(compressFormat, quality, byteArrayOutputStream)

            if (!success) {
                Logger.debug("Debug", "Bitmap compression failed.")
                return null // 压缩失败
            }

            val byteArray = byteArrayOutputStream.toByteArray()
            // 使用 Android 自带的 Base64 编码
            return Base64.encodeToString(byteArray, base64Flags)

        } catch (e: IOException) {
            // 捕获可能的 IO 异常 (虽然 ByteArrayOutputStream 相关的 IO 异常较少见，但还是捕获一下)
            Logger.debug("Debug", "IOException during Base64 conversion: ${e.message}")
            Logger.logException(e)
            return null
        } catch (e: OutOfMemoryError) {
            // 处理可能的内存溢出
            Logger.debug("Debug", "OutOfMemoryError during Base64 conversion (possibly large bitmap or stream).")
            // OutOfMemoryError is an Error, not an Exception, so only this clause catches it; the
            // generic Exception clause below would not.
            Logger.logException(e)
            return null
        } catch (e: Exception) {
            // 捕获其他任何意外异常
            Logger.debug("Debug", "An unexpected error occurred during Base64 conversion: ${e.message}")
            Logger.logException(e)
            return null
        } finally {
            // ByteArrayOutputStream 不需要显式关闭，因为它不持有需要释放的系统资源。
            // 但如果是 FileOutputStream 等，则必须在此处关闭。这里为了通用性，加上判断
            try {
                byteArrayOutputStream?.close()
            } catch (e: IOException) {
                // 关闭资源时的异常可以忽略
            }
        }
    }

    /**
     * @param bitmap 需要转换的 Bitmap。
     * @param compressFormat 压缩格式，通常是 JPEG 或 PNG。
     * @param quality 压缩质量 (0-100)。对于 JPEG，此值有效；对于 PNG，此参数会被忽略。
     * @param base64Flags Base64 编码标志，默认为 Base64.NO_WRAP (不换行)。
     * @return 带 "data:image/<格式>;base64," 前缀的 Base64 字符串，如果转换失败则返回 null。
     */
    fun encodeToDataUrl(
        bitmap: Bitmap?,
        compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        quality: Int = 80,
        base64Flags: Int = Base64.NO_WRAP // 默认不换行
    ): String? {
        // Unlike encodeToBase64, a recycled bitmap is also rejected here, so compress is never
        // called on it.
        if (bitmap == null || bitmap.isRecycled) {
            Logger.debug("Debug", "Input bitmap is null.")
            return null
        }

        var byteArrayOutputStream: ByteArrayOutputStream? = null
        try {
            byteArrayOutputStream = ByteArrayOutputStream()
            val success = bitmap.compress(compressFormat, quality, byteArrayOutputStream)

            if (!success) {
                Logger.debug("Debug", "Bitmap compression failed.")
                return null // 压缩失败
            }

            val byteArray = byteArrayOutputStream.toByteArray()
            // 使用 Android 自带的 Base64 编码
            val mimeType = when (compressFormat) {
                // Maps the format to the data URL media type; every format other than JPEG and PNG
                // is labelled image/webp.
                Bitmap.CompressFormat.JPEG -> "image/jpeg"
                Bitmap.CompressFormat.PNG -> "image/png"
                else -> "image/webp"
            }
            return "data:$mimeType;base64," + Base64.encodeToString(byteArray, base64Flags)

        } catch (e: IOException) {
            // 捕获可能的 IO 异常 (虽然 ByteArrayOutputStream 相关的 IO 异常较少见，但还是捕获一下)
            Logger.debug("Debug", "IOException during Base64 conversion: ${e.message}")
            Logger.logException(e)
            return null
        } catch (e: OutOfMemoryError) {
            // 处理可能的内存溢出
            Logger.debug("Debug", "OutOfMemoryError during Base64 conversion (possibly large bitmap or stream).")
            Logger.logException(e)
            return null
        } catch (e: Exception) {
            // 捕获其他任何意外异常
            Logger.debug("Debug", "An unexpected error occurred during Base64 conversion: ${e.message}")
            Logger.logException(e)
            return null
        } finally {
            // ByteArrayOutputStream 不需要显式关闭，因为它不持有需要释放的系统资源。
            // 但如果是 FileOutputStream 等，则必须在此处关闭。这里为了通用性，加上判断
            try {
                byteArrayOutputStream?.close()
            } catch (e: IOException) {
                // 关闭资源时的异常可以忽略
            }
        }
    }

    /**
     * 将文件从 Uri 读取、压缩并返回一个 Bitmap。
     * 此方法会尝试通过循环缩放比例和减小质量来达到目标大小（1.5 MB）。
     * **注意：** 这是一个耗时操作，内部在 Dispatchers.IO 上执行。
     *
     * @param context 上下文，用于访问 ContentResolver。
     * @param imageUri 图片文件的 Uri。
     * @return 压缩后的 Bitmap，如果失败则返回 null。
     */
    suspend fun compressImage(context: Context, imageUri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. Only IOException and OutOfMemoryError are caught, so any
        // other exception reaches the caller.
        try {
            // 步骤1: 读取原始 Bitmap
            val originalBitmap = decodeUriToBitmap(context, imageUri) ?: return@withContext null

            // One stream is reused by every attempt, and reset keeps only the latest attempt's
            // bytes. Its size after phase one sets the starting scale for phase two.
            var outputStream = ByteArrayOutputStream()
            var isSuccess = false

            // --- 核心策略：先降质量，再缩尺寸 ---

            // 阶段一：只压缩质量
            Logger.debug("ImageCompressor", "阶段一：开始质量压缩...")
            // 从高质量（例如95）开始，每次减少5，直到达到最低质量（例如50）
            for (quality in 95 downTo 50 step 5) {
                // 清空输出流
                outputStream.reset()
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)

                // 1572864 bytes is 1.5 × 1024 × 1024. Quality runs 95, 90 … 50, which is ten
                // attempts, and the first one that fits ends the loop, so the highest fitting
                // quality is used.
                val currentSize = outputStream.size()
                Logger.debug("ImageCompressor", "质量: $quality, 大小: ${currentSize / 1024} KB")

                // 目标大小 1.5 MB
                if (currentSize <= 1572864.0) {
                    Logger.debug("ImageCompressor", "成功！在质量为 $quality 时满足大小要求。")
                    isSuccess = true
                    break
                }
            }

            if (isSuccess) {
                // The result is decoded from the fitting JPEG bytes, so it carries the JPEG
                // quality loss. Only its compressed form is within the limit, not its in-memory
                // size.
                val finalBytes = outputStream.toByteArray()
                val resultBitmap = BitmapFactory.decodeByteArray(finalBytes, 0, finalBytes.size)
                // 回收不再使用的 Bitmap
                originalBitmap.recycle()
                return@withContext resultBitmap
            }

            Logger.warn("ImageCompressor", "阶段一失败：即使在最低质量（50）下，图片仍然过大。")

            // 阶段二：压缩尺寸 + 压缩质量
            Logger.debug("ImageCompressor", "阶段二：开始尺寸压缩...")

            var currentBitmap = originalBitmap
            // Reached only when even quality 50 exceeded the limit, so the stream holds the
            // quality-50 size and the ratio is below 1. Byte size grows roughly with pixel area,
            // hence the square root: 6291456 bytes gives sqrt(0.25) = 0.5 per side.
            var scaleFactor = Math.sqrt(1572864.0 / outputStream.size()) // 粗略估算一个初始缩放比例
            // Each failed pass multiplies the factor by 0.9, so the five passes try f, 0.9f,
            // 0.81f, 0.729f and 0.6561f. With f = 0.5 the last pass is about 0.33.
            var reductionPercent = 0.9 // 每次缩小10%

            // 循环尝试缩小尺寸，最多尝试5次
            for (i in 0 until 5) {
                // Each pass scales the original bitmap by the current factor, so shrinking does not
                // compound. Factors 0.5 and then 0.45 leave 0.45 of the original side.
                val newWidth = (originalBitmap.width * scaleFactor).toInt()
                val newHeight = (originalBitmap.height * scaleFactor).toInt()

                // Truncation gives 0 for a very small or very narrow result, and
                // createScaledBitmap rejects a zero size, so both bitmaps are released and null is
                // returned.
                if (newWidth <= 0 || newHeight <= 0) {
                    Logger.error("ImageCompressor", "错误：计算出的新尺寸无效。")
                    if (currentBitmap != originalBitmap) {
                        currentBitmap.recycle()
                    }
                    originalBitmap.recycle()
                    return@withContext null
                }

                Logger.debug("ImageCompressor", "按比例缩放图片至 ${newWidth}x$newHeight")
                // previousBitmap keeps the last pass's scaled copy so it can be released once the
                // new one exists. The identity checks stop the recycling of the original, which
                // every pass scales from, and of any instance still held by currentBitmap.
                val previousBitmap = currentBitmap
                currentBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true)

                // 如果不是第一次循环，就回收上一次的 Bitmap
                if (previousBitmap != originalBitmap && previousBitmap != currentBitmap) {
                    previousBitmap.recycle()
                }

                // 在新尺寸上，再次尝试从高到低的质量压缩
                for (quality in 95 downTo 50 step 5) { // 依然从高质量开始
                    outputStream.reset()
                    // Each new size gets the same ten quality steps, highest first.
                    currentBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                    val currentSize = outputStream.size().toDouble()
                    Logger.debug("ImageCompressor", "缩放后 -> 质量: $quality, 大小: ${currentSize / 1024} KB")

                    if (currentSize <= 1572864.0) {
                        Logger.debug("ImageCompressor", "成功！在缩放后，质量为 $quality 时满足大小要求。")
                        isSuccess = true
                        break
                    }
                }

                if (isSuccess) {
                    val finalBytes = outputStream.toByteArray()
                    val resultBitmap = BitmapFactory.decodeByteArray(finalBytes, 0, finalBytes.size)
                    // 回收所有临时的 Bitmap
                    originalBitmap.recycle()
                    currentBitmap.recycle()
                    return@withContext resultBitmap
                }

                // 如果这轮没成功，为下一轮计算新的缩放比例
                scaleFactor *= reductionPercent
            }

            // Reached after all five sizes failed at every quality.
            Logger.error("ImageCompressor", "压缩失败：即使在多次缩放后，也无法满足目标大小。")

            // 回收资源并返回失败
            if (currentBitmap != originalBitmap) {
                currentBitmap.recycle()
            }
            originalBitmap.recycle()
            return@withContext null
        } catch (e: IOException) {
            Logger.errorWithThrowable("ImageCompressor", "文件操作失败", e)
        } catch (e: OutOfMemoryError) {
            Logger.errorWithThrowable("ImageCompressor", "内存溢出错误，图片可能过大", e)
        }
        // Reached only after a caught IOException or OutOfMemoryError, and the result is then
        // null.
        null
    }

    /**
     * 从给定的 Uri 解码 Bitmap。
     */
    private fun decodeUriToBitmap(context: Context, uri: Uri): Bitmap? {
        // use closes the stream whether decoding succeeds or throws. An IOException from opening
        // or reading is logged and becomes null, and a null from decodeStream for undecodable data
        // passes through, which compressImage treats as failure.
        return try {
            // try-with-resources 的 Kotlin 等效写法，确保流总被关闭
            context.contentResolver.openInputStream(uri).use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        } catch (e: IOException) {
            Logger.errorWithThrowable("ImageCompressor", "从Uri读取文件失败: $uri", e)
            null
        }
    }

    /**
     * Reads an image from the app assets by path. A missing file or a read error is logged and
     * gives null, undecodable data also gives null, and the stream is closed in every case.
     */
    fun loadAssetBitmap(context: Context, fileName: String): Bitmap? {
        var bitmap: Bitmap? = null
        val assetManager = context.assets
        var inputStream: InputStream? = null
        try {
            inputStream = assetManager.open(fileName)
            bitmap = BitmapFactory.decodeStream(inputStream)
        } catch (e: IOException) {
            Logger.logException(e)
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                Logger.logException(e)
            }
        }
        return bitmap
    }

    /**
     * Cuts the quadrilateral given by four corners in refWidth × refHeight coordinates out of
     * sourceBitmap, then rotates it about its centre if needed. It returns null for a recycled
     * source, a non-positive reference size, a degenerate polygon or a caught failure. A corner
     * count other than four throws InvalidParameterException before the try, so that exception
     * reaches the caller.
     */
    fun cropByCorners(
        sourceBitmap: Bitmap,
        corners: List<PRWordCoordinate>,
        refWidth: Float,
        refHeight: Float,
        rotationAngle: Float
    ): Bitmap? {
        if (sourceBitmap.isRecycled) {
            return null
        }
        if (corners.size != 4) {
            throw InvalidParameterException("必须提供四个角点坐标。")
        }

        // The reference size is truncated, so 99.9 becomes 99 and any value below 1 returns null.
        val targetRefWidth = refWidth.toInt()
        val targetRefHeight = refHeight.toInt()
        if (targetRefWidth <= 0 || targetRefHeight <= 0) {
            return null
        }
        var scaledBitmap: Bitmap? = null
        var rotatedBitmap: Bitmap? = null
        var croppedBitmap: Bitmap? = null
        var finalBitmap: Bitmap? = null
        var scaledBitmapOwned = false
        try {
            // The corners are in reference coordinates, so the source is first scaled to that
            // size. When the size already matches, the caller's bitmap is used directly and
            // scaledBitmapOwned stays false, so the finally block never recycles it.
            scaledBitmap = if (sourceBitmap.width == targetRefWidth && sourceBitmap.height == targetRefHeight) {
                sourceBitmap
            } else {
                scaledBitmapOwned = true
                Bitmap.createScaledBitmap(sourceBitmap, targetRefWidth, targetRefHeight, true)
            }

            // The corners are joined in list order 0-1-2-3 and the path is closed, so they must go
            // around the shape; a crossed order gives a self-intersecting outline.
            val polygonPath = Path().apply {
                moveTo(corners[0].x.toFloat(), corners[0].y.toFloat())
                lineTo(corners[1].x.toFloat(), corners[1].y.toFloat())
                lineTo(corners[2].x.toFloat(), corners[2].y.toFloat())
                lineTo(corners[3].x.toFloat(), corners[3].y.toFloat())
                close()
            }

            // 计算多边形的有效范围 (边界框)
            val bounds = RectF()
            polygonPath.computeBounds(bounds, true)

            // For example, corners (10,20), (110,20), (110,70), (10,70) give bounds with left 10,
            // top 20 and size 100 × 50. Fractional sizes are truncated, and a polygon of zero
            // width or zero height returns null.
            val safeWidth = bounds.width().toInt()
            val safeHeight = bounds.height().toInt()
            if (safeWidth <= 0 || safeHeight <= 0) {
                return null
            }

            croppedBitmap = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(croppedBitmap)
            // In that example the translation by (-10,-20) puts the top-left of the bounds at the
            // output origin. The path is clipped untranslated because the canvas transform applies
            // to it, and pixels outside the quadrilateral are not drawn.
            canvas.translate(-bounds.left, -bounds.top)
            canvas.clipPath(polygonPath)
            canvas.drawBitmap(scaledBitmap, 0f, 0f, null)

            // Any multiple of 360, such as 720 or -360, skips rotation; the modulo test alone
            // already covers 0.
            finalBitmap = if (rotationAngle == 0f || rotationAngle % 360f == 0f) {
                croppedBitmap
            } else {
                val matrix = Matrix().apply {
                    postRotate(
                        rotationAngle,
                        croppedBitmap.width / 2f,
                        croppedBitmap.height / 2f
                    )
                }
                // createBitmap with a matrix sizes its result to the rotated bounds, so a 100 × 50
                // crop turned 90 degrees becomes 50 × 100. Filtering smooths the resampled pixels.
                rotatedBitmap = Bitmap.createBitmap(
                    croppedBitmap,
                    0,
                    0,
                    croppedBitmap.width,
                    croppedBitmap.height,
                    matrix,
                    true
                )
                rotatedBitmap
            }
            return finalBitmap
        } catch (e: OutOfMemoryError) {
            Logger.errorWithThrowable(
                "BitmapFileUtil",
                "Out of memory while cropping OCR character",
                e
            )
            return null
        } catch (e: Exception) {
            Logger.logException(e)
            return null
        } finally {
            // 回收中间产生的 Bitmap，返回的结果除外
            if (scaledBitmapOwned && scaledBitmap != finalBitmap) {
                // Runs on every exit, including the early null returns. The checks against
                // finalBitmap keep the result alive, and scaledBitmapOwned protects the caller's
                // source.
                scaledBitmap?.recycle()
            }
            if (croppedBitmap != null && croppedBitmap != finalBitmap) {
                croppedBitmap.recycle()
            }
            if (rotatedBitmap != null && rotatedBitmap != finalBitmap) {
                rotatedBitmap.recycle()
            }
        }
    }

    /**
     * Maps a point from OCR-bitmap pixels back to source pixels by dividing by the scale, rounding
     * to the nearest pixel. For example, with scaleX 1.25, x 250 becomes 200.
     */
    fun scaleCoordinateForOcr(
        coordinate: PRWordCoordinate,
        ocrBitmap: OcrBitmap
    ): PRWordCoordinate {
        return PRWordCoordinate(
            x = (coordinate.x / ocrBitmap.scaleX).roundToInt(),
            y = (coordinate.y / ocrBitmap.scaleY).roundToInt()
        )
    }

    fun createOcrBitmap(
        source: Bitmap,
        maxLongSide: Int = 2400,
        maxUpscale: Float = 1.25f
    ): OcrBitmap? {
        if (source.isRecycled || source.width <= 0 || source.height <= 0) {
            return null
        }

        // 只放大不缩小，放大倍数不超过 maxUpscale，且长边不超过 maxLongSide
        val safeUpscale = maxUpscale.coerceAtLeast(1f)
        val longSide = max(source.width, source.height).toFloat()
        val targetLongSide = maxLongSide.toFloat()
        // Never shrinks the image, and a maxUpscale below 1 is treated as 1. A long side at or
        // above maxLongSide gives a ratio of 1 or less, which coerceIn raises to 1. With the
        // defaults, 1000 × 800 gives min(2400, 1250)/1000 = 1.25, so 1250 × 1000; 2000 × 1500
        // gives 1.2, so 2400 × 1800; 3000 × 2000 stays unchanged.
        val scale = when {
            longSide >= targetLongSide -> targetLongSide / longSide
            else -> minOf(targetLongSide, longSide * safeUpscale) / longSide
        }.coerceIn(1f, safeUpscale)

        val targetWidth = (source.width * scale).roundToInt().coerceAtLeast(1)
        val targetHeight = (source.height * scale).roundToInt().coerceAtLeast(1)
        // When rounding leaves the size unchanged, the source is wrapped with scale 1 and
        // ownsBitmap set to false, which marks it as the caller's bitmap rather than a new one.
        if (targetWidth == source.width && targetHeight == source.height) {
            return OcrBitmap(
                bitmap = source,
                scaleX = 1f,
                scaleY = 1f,
                ownsBitmap = false
            )
        }

        return try {
            val scaledBitmap: Bitmap = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
            // The scale factors come from the rounded sizes actually produced, not from scale, so
            // they match the stored pixels. For example, 333 × 1.25 = 416.25 rounds to 416, which
            // gives scaleX 416/333 ≈ 1.2492.
            OcrBitmap(
                bitmap = scaledBitmap,
                scaleX = scaledBitmap.width.toFloat() / source.width,
                scaleY = scaledBitmap.height.toFloat() / source.height,
                ownsBitmap = true
            )
        } catch (e: OutOfMemoryError) {
            Logger.errorWithThrowable(
                "BitmapFileUtil",
                "Out of memory while preparing OCR bitmap",
                e
            )
            null
        } catch (throwable: Throwable) {
            // Any other throwable is logged and yields null, so the caller sees the failure only
            // as the null result.
            Logger.errorWithThrowable(
                "BitmapFileUtil",
                "Failed to prepare OCR bitmap",
                throwable
            )
            null
        }
    }

    /**
     * Pairs the bitmap prepared for OCR with its width and height ratios to the source. ownsBitmap
     * is true only when createOcrBitmap made a new scaled bitmap, and false when bitmap is the
     * caller's own source.
     */
    data class OcrBitmap(
        val bitmap: Bitmap,
        val scaleX: Float,
        val scaleY: Float,
        val ownsBitmap: Boolean
    )
}
