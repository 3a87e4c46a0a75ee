package com.tortetra.photo_emo.data

/**
 * VO for showing.
 */
class MediaPhotoVO(val model: MediaModel, val photoProvider: PhotoProvider)
