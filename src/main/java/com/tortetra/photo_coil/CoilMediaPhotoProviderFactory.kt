/*
 * Builds a Coil-backed photo provider for a media item, passing through its uri and aspect ratio.
 */
package com.tortetra.photo_coil

import com.tortetra.photo_emo.data.MediaModel
import com.tortetra.photo_emo.data.MediaPhotoProviderFactory
import com.tortetra.photo_emo.data.PhotoProvider

class CoilMediaPhotoProviderFactory : MediaPhotoProviderFactory {
    override fun create(model: MediaModel): PhotoProvider = CoilPhotoProvider(model.uri, aspectRatio = model.aspectRatio)
}
