package com.tortetra.photo_emo.data

/** Load state of a photo being shown. */
enum class PhotoLoadStatus { Loading, Success, Failed }
