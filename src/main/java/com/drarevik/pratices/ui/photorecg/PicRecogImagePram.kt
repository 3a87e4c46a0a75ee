package com.drarevik.pratices.ui.photorecg

import com.tortetra.base.model.BaseBean

/**
 * Holds one OCR request image: its picture id and the base64-encoded bitmap data.
 */
data class PicRecogImagePram(
    val id: String,
    val base64String: String,
) : BaseBean()
