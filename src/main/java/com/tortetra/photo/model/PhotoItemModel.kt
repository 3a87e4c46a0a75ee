/*
 * Holds one photo or video's metadata, copied field by field from a PhotoPickItemInfo by the
 * factory below.
 */
package com.tortetra.photo.model

import android.net.Uri
import com.tortetra.photo_emo.activity.PhotoPickItemInfo

/**
 * 数据模型
 */
data class PhotoItemModel constructor(
    val id: Long, val name: String, val width: Int, val height: Int,
    val uri: Uri, val rotation: Int, val duration: Long, val mediaType: Int, val mimeType: String
) {
    companion object {
        /**
         * Copies every field one to one in constructor order, so new fields must be added here
         * too.
         */
        fun fromPickItemInfo(itemInfo: PhotoPickItemInfo): PhotoItemModel {
            return PhotoItemModel(
                itemInfo.id, itemInfo.name,
                itemInfo.width, itemInfo.height,
                itemInfo.uri,
                itemInfo.rotation, itemInfo.duration,
                itemInfo.mediaType, itemInfo.mimeType
            )
        }
    }
}
