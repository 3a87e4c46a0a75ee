/*
 * Holds the picker's limits and the Intent extra keys it uses, and rebuilds a PhotoPickResult from
 * the Intent the picker returns. Most keys are internal, so only code in this module builds or
 * reads those extras.
 */
package com.tortetra.photo_emo.activity

import android.content.Intent

public const val maxPickCount: Int = 9

/**
 * 15000 milliseconds, that is 15 seconds.
 */
public const val maxVideoDurationMillis: Long = 15000L

internal const val enableOriginExtra = "emo_photo_enable_origin"

internal const val enableClipperExtra = "emo_photo_enable_clipper"

internal const val enableCropExtra = "emo_photo_enable_crop"

internal const val enableDrawFocusingLensExtra = "emo_photo_enable_drawFocusingLens"

internal const val configProviderExtra = "emo_photo_config_provider"

internal const val providerFactoryExtra = "emo_photo_provider_factory"

internal const val resultUriListExtra = "emo_photo_result_uri_list"

internal const val resultOriginOpenExtra = "emo_photo_result_origin_open"

internal const val pickImageExtra = "emo_photo_pick_image"

internal const val pickVideoExtra = "emo_photo_pick_video"

internal const val pickLimitCountExtra = "emo_photo_pick_limit_count"

internal const val pickLimitDurationExtra = "emo_photo_pick_limit_duration"

internal const val pickLimitDurationErrorMsgExtra = "emo_photo_pick_limit_duration_error_msg"

internal const val gifSizeLimitExtra = "emo_photo_pick_gif_size_limit"

internal const val pickedItemsExtra = "emo_photo_picked_items"

public fun Intent.extractPhotoPickResult(): PhotoPickResult? {
    val result = getParcelableArrayListExtra<PhotoPickItemInfo>(resultUriListExtra)
    // A missing or empty list yields null, so callers never get a result with no items.
    if (result.isNullOrEmpty()) {
        return null
    }
    // The flag defaults to false when the extra is absent.
    val isOriginOpen = getBooleanExtra(resultOriginOpenExtra, false)
    return PhotoPickResult(result, isOriginOpen)
}
