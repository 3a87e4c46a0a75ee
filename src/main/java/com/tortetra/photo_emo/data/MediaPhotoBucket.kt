package com.tortetra.photo_emo.data

/**
 * A group of [MediaModel]s.
 */
class MediaPhotoBucket(val id:String, val name:String, val list:List<MediaModel>){
}
