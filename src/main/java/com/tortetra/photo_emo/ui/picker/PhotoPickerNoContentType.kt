package com.tortetra.photo_emo.ui.picker

/** items(contentType = ) —— 选图器的所有项都是同一种类型（图/视频网格项），不区分 */
internal val PhotoPickerNoContentType: (Any) -> Any? = { null }
