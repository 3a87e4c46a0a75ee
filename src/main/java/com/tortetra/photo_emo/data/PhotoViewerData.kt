/*
 * Pairs a list of PhotoShot items with a single integer index.
 */
package com.tortetra.photo_emo.data

class PhotoViewerData(
    val list: List<PhotoShot>,
    val index: Int,
)
