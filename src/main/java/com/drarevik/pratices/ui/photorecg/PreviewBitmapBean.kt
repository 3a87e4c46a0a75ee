/*
 * Pairs a bitmap with an id; previewBitmap defaults to that same Bitmap object unless another is
 * passed.
 */
package com.drarevik.pratices.ui.photorecg

import android.graphics.Bitmap
import com.tortetra.base.model.BaseBean

data class PreviewBitmapBean(val bitmap: Bitmap, val picId: String, val previewBitmap: Bitmap = bitmap): BaseBean()
