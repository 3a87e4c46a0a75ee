package com.drarevik.share.util

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri

/**
 * What SystemShareUtils.share shares: text, a link, or an image given as a file/content uri, a
 * bitmap, base64 data or a remote url.
 */
class ShareParams(
    contentType: ShareContentType,
    activity: Activity,
    title: String? = null,
    desc: String? = null,
    link: String? = null,
    imageBase64: String? = null,
    imageUrl: String? = null,
    fileUri: Uri? = null,
    bitmap: Bitmap? = null,
) {
    val contentTypeValue: ShareContentType = contentType
    val activityValue: Activity = activity
    val titleValue: String? = title
    val descValue: String? = desc
    val linkValue: String? = link
    val imageBase64Value: String? = imageBase64
    val imageUrlValue: String? = imageUrl
    val fileUriValue: Uri? = fileUri
    val bitmapValue: Bitmap? = bitmap
}

enum class ShareContentType {
    TXT,
    IMG,
    GIF,
    URL
}
