/*
 * Converts images between Bitmap, Base64 text and data URLs, loads downscaled and
 * orientation-corrected bitmaps from content URIs, and writes bitmaps into the shared image
 * gallery. The functions keep no state and do not call one another, so they can be used in any
 * order. Errors each function catches are logged through Logger and reported as null or false
 * rather than rethrown, so callers must check the result. The Base64 flags passed when decoding
 * must match the ones used when the text was encoded.
 */
package com.tortetra.base.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64

import androidx.compose.runtime.internal.StabilityInferred

import com.tortetra.common.util.Logger

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.Charset

@StabilityInferred(parameters = 1)
object BitmapUtil {
    /**
     * Returns null for null or empty input, when Base64 decoding throws, or when the bytes are not
     * an image BitmapFactory recognises.
     */
    fun decodeBase64Bitmap(
        base64String: String?,
        base64Flags: Int = Base64.NO_WRAP
    ): Bitmap? {
        if (base64String.isNullOrEmpty()) {
            Logger.debug("Debug", "Input base64String is null or empty.")
            return null
        }

        try {
            val decodedBytes = Base64.decode(base64String, base64Flags)
            // BitmapFactory returns null instead of throwing for bytes it cannot parse, so a
            // well-formed Base64 string can still yield null here.
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        } catch (e: IllegalArgumentException) {
            Logger.debug(
                "Debug",
                "IllegalArgumentException during Base64 decoding (invalid Base64 string?): ${e.message}"
            )
            Logger.logException(e)
            return null
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; decoding
            // a large image at full size can exhaust the heap.
            Logger.debug("Debug", "OutOfMemoryError during Base64 decoding (possibly large image data).")
            Logger.logException(e)
            return null
        } catch (e: Exception) {
            Logger.debug("Debug", "An unexpected error occurred during Base64 decoding: ${e.message}")
            Logger.logException(e)
            return null
        }
    }

    /**
     * 这个函数是通用的，适用于解码任何字节数组为 String。
     */
    fun decodeBase64String(
        base64String: String?,
        base64Flags: Int = Base64.NO_WRAP,
        charset: Charset = Charsets.UTF_8
    ): String? {
        // Empty input returns null rather than an empty string, so callers cannot tell an empty
        // payload from missing input.
        if (base64String.isNullOrEmpty()) {
            Logger.debug("Debug", "Input base64String is null or empty.")
            return null
        }
        try {
            val decodedBytes = Base64.decode(base64String, base64Flags)
            // Bytes that are invalid in the charset are replaced with substitution characters
            // rather than rejected, so this line does not throw for malformed text.
            return String(decodedBytes, charset)
        } catch (e: IllegalArgumentException) {
            Logger.debug(
                "Debug",
                "IllegalArgumentException during Base64 decoding (invalid Base64 string?): ${e.message}"
            )
            Logger.logException(e)
            return null
        } catch (e: Exception) {
            Logger.debug("Debug", "An unexpected error occurred during Base64 decoding: ${e.message}")
            Logger.logException(e)
            return null
        }
    }

    /**
     * Compresses the bitmap with the given format and quality (0 to 100), then Base64-encodes the
     * bytes with no prefix. Returns null for a null bitmap, when compress reports failure, or on
     * any caught error.
     */
    fun encodeBitmapToBase64(
        bitmap: Bitmap?,
        compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        quality: Int = 80,
        base64Flags: Int = Base64.NO_WRAP
    ): String? {
        if (bitmap == null) {
            Logger.debug( "Debug", "Input bitmap is null.")
            return null
        }

        // Closing a ByteArrayOutputStream does not discard its contents, so closing it in finally
        // cannot affect the array already taken.
        val byteArrayOutputStream = ByteArrayOutputStream()
        try {
            // A false result is treated as failure rather than encoding whatever partial data
            // reached the buffer.
            val compressSuccess = bitmap.compress(compressFormat, quality, byteArrayOutputStream)
            if (!compressSuccess) {
                Logger.debug("Debug", "Bitmap compression failed.")
                return null
            }
            val byteArray = byteArrayOutputStream.toByteArray()
            return Base64.encodeToString(byteArray, base64Flags)
        } catch (e: IOException) {
            Logger.debug("Debug", "IOException during Base64 conversion: ${e.message}")
            Logger.logException(e)
            return null
        } catch (e: OutOfMemoryError) {
            Logger.debug("Debug", "OutOfMemoryError during Base64 conversion (possibly large bitmap or stream).")
            Logger.logException(e)
            return null
        } catch (e: Exception) {
            Logger.debug("Debug", "An unexpected error occurred during Base64 conversion: ${e.message}")
            Logger.logException(e)
            return null
        } finally {
            try {
                byteArrayOutputStream.close()
            } catch (e: IOException) {
                // ignore
            }
        }
    }

    /**
     * 将 Bitmap 转换为 Base64 字符串，并包含 MIME 类型前缀。
     * 返回的字符串可以直接用于嵌入到 HTML 的 img 标签中。
     *
     * @param bitmap 要编码的 Bitmap 对象。
     * @param compressFormat Bitmap 的压缩格式 (例如: Bitmap.CompressFormat.JPEG)。
     * @param quality Bitmap 的压缩质量 (0-100)。
     * @param base64Flags Base64 编码的标志位 (默认为 Base64.NO_WRAP)。
     * @return 包含 Base64 数据和 MIME 类型前缀的字符串，例如 "data:image/jpeg;base64,..."，
     *         如果转换失败则返回 null。
     */
    fun encodeBitmapToDataUrl(
        bitmap: Bitmap?,
        compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        quality: Int = 80,
        base64Flags: Int = Base64.NO_WRAP
    ): String? {
        if (bitmap == null) {
            Logger.debug("Debug","Input bitmap is null.")
            return null
        }

        val byteArrayOutputStream = ByteArrayOutputStream()
        try {
            val compressSuccess = bitmap.compress(compressFormat, quality, byteArrayOutputStream)
            if (compressSuccess) {
                val byteArray = byteArrayOutputStream.toByteArray()
                // Uses the same compress-then-encode steps as encodeBitmapToBase64; only the
                // returned string differs.
                val base64EncodedString = Base64.encodeToString(byteArray, base64Flags)

                // 前缀始终为 image/jpeg
                return "data:image/jpeg;base64,$base64EncodedString"
            } else {
                Logger.debug( "Debug","Bitmap compression failed.")
                return null
            }
        } catch (e: IOException) {
            Logger.debug( "Debug","IOException during Base64 conversion: ${e.message}")
            Logger.logException(e)
            return null
        } catch (e: OutOfMemoryError) {
            Logger.debug( "Debug","OutOfMemoryError during Base64 conversion (possibly large bitmap or stream).")
            Logger.logException(e)
            return null
        } catch (e: Exception) {
            Logger.debug( "Debug","An unexpected error occurred during Base64 conversion: ${e.message}")
            Logger.logException(e)
            return null
        } finally {
            try {
                byteArrayOutputStream.close()
            } catch (e: IOException) {
                // 忽略此错误
            }
        }
    }


    /**
     * Loads an image at reduced size so that its estimated ARGB_8888 footprint stays at or below
     * maxSize bytes (default 300 KiB), then applies the EXIF orientation. The URI is opened three
     * times, for bounds, pixels and EXIF tags, so it must be readable more than once.
     */
    fun decodeSampledBitmap(context: Context, imageUri: Uri, maxSize: Long = 300 * 1024): Bitmap? {
        try {
            // 第一次解码：只获取图片尺寸，避免加载整个图片到内存
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // If the stream cannot be opened, the dimensions stay unset and the check below
            // returns null.
            context.contentResolver.openInputStream(imageUri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }
            val imageWidth = options.outWidth
            val imageHeight = options.outHeight

            if (imageWidth <= 0 || imageHeight <= 0) {
                return null
            }

            // 计算合适的 inSampleSize
            var sampleSize = 1
            // 估算原始尺寸的 Bitmap 内存占用（ARGB_8888 格式，每个像素 4 字节）
            var estimatedSize: Long = imageWidth.toLong() * imageHeight * 4
            // Doubles the sample size until the estimate divided by its square fits. For a
            // 4000×3000 image the estimate is 48,000,000 bytes, and sizes 2, 4 and 8 leave
            // 12,000,000, 3,000,000 and 750,000. The loop therefore stops at 16, which leaves
            // 187,500 ≤ 307,200.
            while (estimatedSize / (sampleSize * sampleSize) > maxSize) {
                sampleSize *= 2
            }

            // 第二次解码：使用计算出的 inSampleSize 加载图片
            options.apply {
                // The same Options object is reused, so inJustDecodeBounds must be cleared or the
                // second decode would again return no pixels.
                inJustDecodeBounds = false
                inSampleSize = sampleSize
            }

            val bitmap = context.contentResolver.openInputStream(imageUri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }
            if (bitmap == null) {
                return null
            }

            // 处理图片方向
            return context.contentResolver.openInputStream(imageUri)?.use { input ->
                val exif = ExifInterface(input)
                // A missing orientation tag falls back to ORIENTATION_NORMAL, so images without
                // EXIF data are returned unchanged.
                val orientation =
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                    // use is inline, so this return exits decodeSampledBitmap itself with the
                    // sampled bitmap.
                    return bitmap // 方向正常，直接返回
                }

                // Orientation values not listed here leave the matrix as identity. createBitmap
                // shifts the mapped bounds, so flips about the origin still land in view.
                val matrix = Matrix().apply {
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                        ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                        ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> preScale(-1f, 1f)
                        ExifInterface.ORIENTATION_FLIP_VERTICAL -> preScale(1f, -1f)
                    }
                }

                // Filtering smooths pixels while the matrix is applied; if the EXIF stream cannot
                // be opened, the elvis fallback returns the unrotated bitmap.
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)
            } ?: bitmap
        } catch (e: IOException) {
            Logger.logException(e)
            return null
        } catch (e: Exception) {
            Logger.logException(e)
            return null
        }
    }

    /**
     * Inserts a JPEG entry into MediaStore images and writes the bitmap at quality 90. From
     * Android 10 (Q) onward it targets the primary external volume under the Pictures directory;
     * older versions use the legacy external content URI. Returns true once a stream was opened
     * and compress ran without throwing.
     */
    fun saveBitmapToGallery(
        context: Context,
        bitmap: Bitmap,
        fileName: String
    ): Boolean {
        val resolver = context.contentResolver

        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/ExampleApp"
                )
            }
        }

        var success = false
        var outputStream: OutputStream? = null
        var uri: Uri? = null

        try {
            // insert may return null, in which case no stream opens and the function returns false
            // without logging.
            uri = resolver.insert(collection, contentValues)
            outputStream = uri?.let { resolver.openOutputStream(it) }

            if (outputStream != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                success = true
            }
        } catch (e: Exception) {
            Logger.logException(e)
            // Removes the row just inserted so that a failed write does not leave an empty gallery
            // entry.
            uri?.let { resolver.delete(it, null, null) }
        } finally {
            outputStream?.close()
        }

        // 同步媒体库
        if (success && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // uri is non-null here because success is only set after a stream was opened from it.
            resolver.notifyChange(uri!!, null)
        }

        return success
    }
}
