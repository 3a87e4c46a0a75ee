/*
 * Defines the Intent extra keys used to pass data to and from the photo clipper, and reads a
 * clipper result back out of a returned Intent.
 */
package com.tortetra.photo_emo.activity

import android.content.Intent
import android.net.Uri

public const val clipperRecoverExtra: String = "emo_photo_clipper_recover"
/**
 * 传递基础 元数据
 */
public const val clipperMetaExtra: String = "emo_photo_clipper_meta"
/**
 * 输出 Uri
 */
public const val clipperResultUriExtra: String = "emo_photo_clipper_result_uri"
/**
 * 输出图片宽度
 */
public const val clipperResultWidthExtra: String = "emo_photo_clipper_result_width"
/**
 * 输出图片高度
 */
public const val clipperResultHeightExtra: String = "emo_photo_clipper_result_height"
/**
 * 聚焦放大镜
 */
public const val drawFocusingLensKey: String = "emo_photo_draw_focusing_lens"
/**
 * 交付方式
 */
public const val clipperDeliveryExtra: String = "emo_photo_clipper_delivery"

public fun Intent.extractPhotoClipperResult(): PhotoClipperResult? {
    // Returns null when no result Uri is present, so a cancelled or empty result gives no object
    // at all.
    val resultUri = getParcelableExtra<Uri>(clipperResultUriExtra) ?: return null
    // Width and height default to -1 when their extras are missing, so callers should treat
    // negative sizes as unknown.
    val width = getIntExtra(clipperResultWidthExtra, -1)
    val height = getIntExtra(clipperResultHeightExtra, -1)
    return PhotoClipperResult(width, height, resultUri)
}
