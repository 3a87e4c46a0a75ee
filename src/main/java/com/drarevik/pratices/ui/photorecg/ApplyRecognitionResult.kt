/*
 * Applies a recognition network response to PhotoRecogViewmodel. OCR data is applied on the
 * caller's dispatcher, and each viewmodel state change runs on Dispatchers.Main. Any error
 * response, missing data or thrown error ends by hiding progress.
 */
package com.drarevik.pratices.ui.photorecg

import com.tortetra.common.util.Logger
import com.tortetra.network.model.NetWorkResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applyRecognitionResult(
    response: NetWorkResponse<PicRecogResultBean>,
    viewmodel: PhotoRecogViewmodel,
    snapshots: List<PreviewBitmapBean>,
    coordinateScales: HashMap<String, Pair<Float, Float>>
) {
    // Code "5007" is checked before isSuccess, so it marks the result recognized without reading
    // data.
    if (response.code == "5007") {
        withContext(Dispatchers.Main) {
            viewmodel.updateRecognized(true)
        }
        return
    }
    if (!response.isSuccess || response.data == null) {
        withContext(Dispatchers.Main) {
            viewmodel.hideProgress()
        }
        return
    }
    try {
        // The null check above makes !! hold. OutOfMemoryError is caught before Throwable so it
        // gets its own log message.
        viewmodel.applyOcrResult(response.data!!, snapshots, coordinateScales)
        withContext(Dispatchers.Main) {
            viewmodel.setRecognizing()
        }
    } catch (e: OutOfMemoryError) {
        Logger.errorWithThrowable("PhotoRecogViewmodel", "Out of memory while applying OCR result", e)
        withContext(Dispatchers.Main) {
            viewmodel.hideProgress()
        }
    } catch (e: Throwable) {
        Logger.errorWithThrowable("PhotoRecogViewmodel", "Failed to apply OCR result", e)
        withContext(Dispatchers.Main) {
            viewmodel.hideProgress()
        }
    }
}
