/*
 * Wraps an image uri, a thumbnail uri that defaults to the same uri, and an aspect ratio as a
 * PhotoProvider whose photos coil draws. The bundle it writes holds only these three values, and
 * it names the recover class that rebuilds the provider from that bundle.
 */
package com.tortetra.photo_coil

import android.net.Uri
import android.os.Bundle
import androidx.compose.runtime.Stable
import com.tortetra.photo_emo.data.Photo
import com.tortetra.photo_emo.data.PhotoProvider
import com.tortetra.photo_emo.data.PhotoShotRecover

/**
 * An image loaded with coil; [CoilPhotoShotRecover] rebuilds it from [toBundle].
 */
@Stable
open class CoilPhotoProvider(
    override val uri: Uri,
    override val thumbUri: Uri = uri,
    aspectRatio: Float,
) : PhotoProvider {
    private val ratio = aspectRatio

    /**
     * A ratio of 0 or less means unknown and is never narrow. Only a known ratio below 0.2 is
     * narrow: for example, 100 wide by 600 tall gives 0.17.
     */
    override val isNarrow: Boolean
        get() = ratio > 0 && ratio < 0.2f

    /**
     * All three values go into the id, so two providers with the same uri but a different
     * thumbnail or ratio count as different photos.
     */
    override fun id(): Any = "$uri-$thumbUri-$ratio"

    override fun getAspectRatio() = ratio

    override fun getShotRecoverClass(): Class<out PhotoShotRecover>? = CoilPhotoShotRecover::class.java

    override fun toBundle(): Bundle? = Bundle().also {
        it.putParcelable("meta_uri", uri)
        // The thumbnail uri is written only when it differs, so a reader must fall back to
        // meta_uri when this key is absent.
        if (thumbUri != uri) it.putParcelable("meta_thumb_uri", thumbUri)
        it.putFloat("meta_ratio", ratio)
    }

    override fun createPhoto(): Photo? = CoilPhoto(uri, isNarrow)

    override fun createThumbPhoto(openBlankColor: Boolean): Photo? = CoilThumbPhoto(thumbUri, isNarrow, openBlankColor)
}
