/*
 * Describes a video as a PhotoProvider. It creates a full CoilVideoPhoto and a CoilVideoThumbPhoto
 * thumbnail, and it saves the uri, the thumbnail uri and the ratio into a Bundle that
 * CoilVideoShotRecover reads back. Duration and mutedAlignment are not saved in that Bundle.
 */
package com.tortetra.photo_emo.video

import android.net.Uri
import android.os.Bundle

import androidx.compose.runtime.Stable

import com.tortetra.photo_emo.data.Photo
import com.tortetra.photo_emo.data.PhotoProvider
import com.tortetra.photo_emo.data.PhotoShotRecover

@Stable
open class CoilVideoProvider(
    override val uri: Uri,
    override val thumbUri: Uri = uri,
    val ratio: Float,
    val duration: Long,
    val mutedAlignment: VideoMutedAlignment = VideoMutedAlignment.Bottom
) : PhotoProvider {

    companion object {
        const val metaUriKey = "meta_uri"
        const val metaThumbUriKey = "meta_thumb_uri"

        const val metaRatioKey = "meta_ratio"
    }

    override fun getAspectRatio() = ratio

    override fun getShotRecoverClass(): Class<out PhotoShotRecover>? = CoilVideoShotRecover::class.java

    override fun toBundle(): Bundle? = Bundle().also {
        it.putParcelable(metaUriKey, uri)
        // The thumbnail key is written only when it differs from uri, and restore falls back to
        // uri when the key is missing.
        if (thumbUri != uri) it.putParcelable(metaThumbUriKey, thumbUri)
        it.putFloat(metaRatioKey, ratio)
    }

    override fun createPhoto(): Photo? = CoilVideoPhoto(
        uri,
        duration,
        mutedAlignment
    )

    override fun createThumbPhoto(openBlankColor: Boolean): Photo? = CoilVideoThumbPhoto(
        thumbUri,
        isNarrow,
        openBlankColor,
        duration
    )

    /**
     * The range is strictly between 0 and 0.2: 0.15 is narrow, but 0 and 0.2 are not.
     */
    override val isNarrow: Boolean
        get() = ratio > 0 && ratio < 0.2f

    /**
     * Duration and mutedAlignment are left out, so providers that differ only in those share an
     * id.
     */
    override fun id(): Any = "$uri-$thumbUri-$ratio"

}
