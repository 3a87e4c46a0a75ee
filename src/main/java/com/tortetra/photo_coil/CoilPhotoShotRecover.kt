/*
 * Rebuilds a PhotoShot from a saved Bundle, reading the image uri, an optional thumbnail uri and
 * the aspect ratio.
 */
package com.tortetra.photo_coil

import android.net.Uri
import android.os.Bundle
import com.tortetra.photo_emo.data.PhotoShot
import com.tortetra.photo_emo.data.PhotoShotRecover

class CoilPhotoShotRecover : PhotoShotRecover {
    override fun restore(bundle: Bundle): PhotoShot? {
        val uri: Uri = bundle.getParcelable("meta_uri") ?: return null
        val thumbUri: Uri? = bundle.getParcelable("meta_thumb_uri")
        val thumb: Uri = thumbUri ?: uri
        // Bundle.getFloat yields 0 when the key is absent.
        val aspectRatio = bundle.getFloat("meta_ratio")
        return PhotoShot(CoilPhotoProvider(uri, thumb, aspectRatio), null, null, null)
    }
}
