/*
 * Suspends until finishRecognition returns and adds no work of its own.
 */
package com.drarevik.pratices.ui.photorecg

internal suspend fun PhotoRecogViewmodel.recognizePicsFinishFirst(): Unit = finishRecognition()
