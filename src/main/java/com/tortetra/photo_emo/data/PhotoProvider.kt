package com.tortetra.photo_emo.data

import android.net.Uri
import android.os.Bundle

/**
 * Supplies one photo or video to the viewer, picker and clipper: its uris, its aspect ratio, the
 * [Photo]s that draw it, and the bundle a [PhotoShotRecover] rebuilds it from.
 */
interface PhotoProvider {
    val uri: Uri
    val thumbUri: Uri

    /** True for a narrow (long) image, shown in regions rather than scaled down. */
    val isNarrow: Boolean

    fun id(): Any

    /** Width / height; 0 or less when unknown. */
    fun getAspectRatio(): Float

    fun getShotRecoverClass(): Class<out PhotoShotRecover>?

    fun toBundle(): Bundle?

    fun createPhoto(): Photo?

    fun createThumbPhoto(openBlankColor: Boolean): Photo?
}
