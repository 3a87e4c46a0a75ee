/*
 * Rebuilds a CoilVideoProvider wrapped in a PhotoShot from a Bundle that
 * CoilVideoProvider.toBundle wrote.
 */
package com.tortetra.photo_emo.video

import android.net.Uri
import android.os.Bundle

import com.tortetra.photo_emo.data.PhotoShot
import com.tortetra.photo_emo.data.PhotoShotRecover

class CoilVideoShotRecover : PhotoShotRecover {
    override fun restore(bundle: Bundle): PhotoShot? {
        // A Bundle without the uri key gives null.
        val uri = bundle.getParcelable<Uri>(CoilVideoProvider.metaUriKey) ?: return null
        val thumbUri = bundle.getParcelable<Uri>(CoilVideoProvider.metaThumbUriKey) ?: uri
        val ratio = bundle.getFloat(CoilVideoProvider.metaRatioKey)
        // The Bundle holds no duration or alignment, so duration becomes 0 and alignment falls
        // back to Bottom.
        return PhotoShot(CoilVideoProvider(uri, thumbUri, ratio, 0L), null, null, null)
    }

}
