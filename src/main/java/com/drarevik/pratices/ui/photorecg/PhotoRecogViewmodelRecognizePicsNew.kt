/*
 * Turns preview snapshots into base64 OCR request parameters and then calls sendOcrRequest on the
 * main dispatcher, passing the per-picture scale factors with them. Each bitmap goes through
 * createOcrBitmap first. When that returns null, the original bitmap is used with scale 1 and is
 * not owned. Any bitmap the wrapper owns is recycled once encoding is done. An OutOfMemoryError or
 * any other failure is logged and reported on the main dispatcher, and then no request is sent.
 */
package com.drarevik.pratices.ui.photorecg

import com.drarevik.pratices.utils.BitmapFileUtil
import com.tortetra.common.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PhotoRecogViewmodel.recognizePicsNew(
    snapshots: List<PreviewBitmapBean>,
) {
    try {
        // Maps picId to the x and y scale applied to the encoded image, so results can be mapped
        // back to preview coordinates.
        val reqIdToPicMap = HashMap<String, Pair<Float, Float>>(snapshots.size)
        val params = ArrayList<PicRecogImagePram>(snapshots.size)
        snapshots.forEach { bean ->
            val ocrBitmap = BitmapFileUtil.createOcrBitmap(bean.bitmap)
                ?: BitmapFileUtil.OcrBitmap(bean.bitmap, 1f, 1f, false)
            val param = try {
                val encodedBitmap =
                    BitmapFileUtil.encodeToBase64(ocrBitmap.bitmap, quality = 92)
                val scaleX: Float
                val scaleY: Float
                // If a separate scaled copy fails to encode, this retries on the original at scale
                // 1. If the wrapper already holds the original, a retry would repeat the same
                // call, so the result stays null.
                val base64String = if (encodedBitmap != null) {
                    scaleX = ocrBitmap.scaleX
                    scaleY = ocrBitmap.scaleY
                    encodedBitmap
                } else if (ocrBitmap.ownsBitmap) {
                    // Falling back to the original bitmap, so no scaling applies
                    scaleX = 1f
                    scaleY = 1f
                    BitmapFileUtil.encodeToBase64(bean.bitmap, quality = 92)
                } else {
                    scaleX = ocrBitmap.scaleX
                    scaleY = ocrBitmap.scaleY
                    null
                }

                reqIdToPicMap[bean.picId] = Pair(scaleX, scaleY)
                // A null encoding throws IllegalStateException, which the outer Throwable branch
                // catches, so one failed picture aborts the whole batch.
                checkNotNull(base64String) { "Failed to encode bitmap ${bean.picId}" }
                PicRecogImagePram(bean.picId, base64String)
            } finally {
                // This runs on success and on failure. The fallback wrapper is built with
                // ownsBitmap false, so bean.bitmap is never recycled here.
                if (ocrBitmap.ownsBitmap && !ocrBitmap.bitmap.isRecycled) {
                    ocrBitmap.bitmap.recycle()
                }
            }
            params.add(param)
        }
        withContext(Dispatchers.Main) {
            sendOcrRequest(params, snapshots, reqIdToPicMap)
        }
    } catch (error: OutOfMemoryError) {
        Logger.errorWithThrowable("PhotoRecogViewmodel", "Out of memory while encoding OCR images", error)
        withContext(Dispatchers.Main) {
            reportOutOfMemory()
        }
    } catch (error: Throwable) {
        Logger.errorWithThrowable("PhotoRecogViewmodel", "Failed to prepare OCR request", error)
        withContext(Dispatchers.Main) {
            reportPrepareFailure()
        }
    }
}
