package com.tortetra.photo_emo.data

import android.net.Uri

open class MediaModel(
    val id: Long,

    val mediaType: Int,

    val path: String,

    val uri: Uri,

    width: Int,

    height: Int,

    /**
     * Rotation in degrees.
     */
    val rotation: Int,

    val mimeType: String,

    val size: Long,

    val name: String,

    val modifyTimeSec: Long,

    val bucketId: String,

    val bucketName: String,

    val editable: Boolean,

    val duration: Long,
) {
    var width: Int = width

    var height: Int = height


    companion object {
        /**
         * Get the display width. Together with the image rotation info to get the real width.
         */
        private fun getDisplayWidth(model: MediaModel): Int {
            return if (model.isRotated) {
                model.height
            } else {
                model.width
            }
        }

        /**
         * Get the display height. Together with the image rotation info to get the real height.
         */
        private fun getDisplayHeight(model: MediaModel): Int {
            return if (model.isRotated) {
                model.width
            } else {
                model.height
            }
        }
    }

    /**
     * Computed once on first access, so later changes to width or height do not show here;
     * aspectRatio reads the current values.
     */
    val displayWidth by lazy { getDisplayWidth(this) }

    val displayHeight by lazy { getDisplayHeight(this) }

    /**
     * Integer division: a size of 2,098,176 gives 2049 and counts as large, while 2,097,152 gives
     * 2048 and does not.
     */
    val isLargeGif: Boolean
        get() = mimeType == "image/gif" && (size / 1024) > 2048

    /**
     * Only exactly 90 and 270 swap the sides; -90 or 450 do not.
     */
    val isRotated: Boolean
        get() {
            return rotation == 90 || rotation == 270
        }

    /**
     * Display width divided by display height, or -1 if the size is unknown.
     */
    val aspectRatio: Float
        get() {
            // Example: 4000x3000 with rotation 90 gives 3000/4000 = 0.75.
            if (height <= 0 || width <= 0) return -1f
            return if (isRotated) {
                height.toFloat() / width
            } else width.toFloat() / height
        }

}
