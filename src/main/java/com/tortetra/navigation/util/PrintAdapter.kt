/*
 * Prints a list of bitmaps through the Android print framework, one bitmap per page. onLayout
 * reports the page count taken from the list, or fails when the list is empty; onWrite then builds
 * a PdfDocument holding only the requested pages and streams it into the destination descriptor.
 * Each page is sized to its bitmap's pixel width and height, and the bitmap is drawn unscaled at
 * the origin. Both callbacks read the same bitmaps list and neither changes it.
 */
package com.tortetra.navigation.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo

import com.tortetra.common.util.Logger

import java.io.FileOutputStream
import java.io.IOException

class PrintAdapter(
    private val context: Context,
    private val bitmaps: List<Bitmap>
) : PrintDocumentAdapter() {

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }

        // 检查是否有图片可打印
        if (bitmaps.firstOrNull() == null) {
            callback.onLayoutFailed("No bitmaps to print.")
            return
        }

        // 创建PrintDocumentInfo
        val info = PrintDocumentInfo.Builder("multi_page_items.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(bitmaps.size)
            .build()

        // The layout is reported as changed only when the attributes differ; on a first layout
        // oldAttributes is null, so this is true.
        callback.onLayoutFinished(info, newAttributes != oldAttributes)
    }

    override fun onWrite(
        pages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback.onWriteCancelled()
            return
        }

        val pdfDocument = PdfDocument()
        try {
            for (pageRange in pages) {
                // PageRange bounds are inclusive, so a range of 0..2 draws pages 0, 1 and 2; a
                // range such as PageRange.ALL_PAGES, whose end is Int.MAX_VALUE, stops at the
                // break once pageNum reaches bitmaps.size.
                for (pageNum in pageRange.start..pageRange.end) {
                    if (pageNum >= bitmaps.size) break // 超出页面数

                    val currentBitmap = bitmaps[pageNum]

                    // 创建新的PDF页面
                    // PageInfo需要页面尺寸（点）和页号（从0开始）
                    val pageInfo = PdfDocument.PageInfo.Builder(
                        currentBitmap.width,
                        currentBitmap.height,
                        pageNum
                    ).create()

                    val page = pdfDocument.startPage(pageInfo)

                    // 将Bitmap绘制到PDF页面的Canvas上
                    val canvas = page.canvas
                    canvas.drawBitmap(currentBitmap, 0f, 0f, null)

                    pdfDocument.finishPage(page)
                }
            }

            FileOutputStream(destination.fileDescriptor).use { fos ->
                pdfDocument.writeTo(fos)
            }
            // Echoes the requested ranges back as the pages written.
            callback.onWriteFinished(pages)
        } catch (e: IOException) {
            callback.onWriteFailed(e.toString())
            Logger.logException(e)
        } finally {
            pdfDocument.close()
        }
    }
}
