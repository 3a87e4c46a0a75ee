package com.tortetra.photo_emo.data

/**
 * VO for showing.
 */
class MediaPhotoBucketVO(val id:String, val name:String, val list:List<MediaPhotoVO>){
}
