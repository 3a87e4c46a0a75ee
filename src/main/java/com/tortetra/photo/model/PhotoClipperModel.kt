package com.tortetra.photo.model

import android.net.Uri

/**
 * 针对图片裁剪的模型
 */
class PhotoClipperModel(
    internal val width: Int,
    internal val height: Int,
    internal val uri: Uri
)
