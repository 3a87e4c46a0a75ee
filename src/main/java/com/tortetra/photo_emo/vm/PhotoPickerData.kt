package com.tortetra.photo_emo.vm

import com.tortetra.photo_emo.data.MediaPhotoBucketVO

/**
 * 最简数据载体（可扩展更多字段）
 */
class PhotoPickerData(
    val loading: Boolean,
    val data: List<MediaPhotoBucketVO>?,
    val error: Throwable? = null
)
