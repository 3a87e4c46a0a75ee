/*
 * Prints a list of bitmaps through the Android print framework, with one PDF page for each bitmap.
 * onLayout reports the page count, or fails when the list is empty. onWrite then draws each
 * requested page at the bitmap's own size and writes the PDF to the destination that the framework
 * supplies.
 */
package com.drarevik.pratices.utils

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

class PrintAdapter(private val context: Context, private val bitmaps: List<Bitmap>) : PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?, newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback, extras: Bundle?
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()

            return
        }

        // An empty list ends the layout with a failure, so onWrite is not reached with nothing to
        // draw.
        bitmaps.firstOrNull() ?: run {
            callback.onLayoutFailed("No bitmaps to print.")

            return
        }

        val info =
            PrintDocumentInfo.Builder("multi_page_items.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(bitmaps.size)
                .build()

        // The second argument tells the framework whether the layout changed, judged by whether
        // the new attributes differ from the old ones.
        callback.onLayoutFinished(info, newAttributes != oldAttributes)
    }

    override fun onWrite(
        pages: Array<PageRange>,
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
            pages.forEach { range ->
                for (i in range.start..range.end) {
                    // Ranges can run past the last bitmap. For example, an all-pages range ending
                    // at Int.MAX_VALUE stops here once i reaches bitmaps.size.
                    if (i >= bitmaps.size) {
                        break
                    }

                    // The page size is taken from the bitmap's pixel width and height, and i
                    // becomes the page number.
                    val pageInfo = PdfDocument.PageInfo.Builder(bitmaps[i].width, bitmaps[i].height, i).create()
                    val page = pdfDocument.startPage(pageInfo)

                    page.canvas.drawBitmap(bitmaps[i], 0f, 0f, null)

                    pdfDocument.finishPage(page)
                }
            }

            FileOutputStream(destination.fileDescriptor).use { pdfDocument.writeTo(it) }

            callback.onWriteFinished(pages)
        } catch (e: IOException) {
            callback.onWriteFailed(e.toString())
            Logger.logException(e)
        } finally {
            // Releases the native PDF resources on success and on failure alike.
            pdfDocument.close()
        }
    }
}
