package com.tortetra.photo_emo.ui.picker

import com.tortetra.photo_emo.data.MediaPhotoVO

/** items(key = ) —— 媒体项的稳定 key */
internal val PhotoPickerItemKey: (MediaPhotoVO) -> Any = { it.model.id }
