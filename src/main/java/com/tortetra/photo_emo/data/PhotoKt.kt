/*
 * Defines placeholder values: a PhotoProvider with empty URIs, zero ratio and no photos, and a
 * PhotoShot wrapping it; Java sees them on the PhotoKt class.
 */
@file:JvmName("PhotoKt")

package com.tortetra.photo_emo.data

import android.net.Uri
import android.os.Bundle

val emptyProvider = object : PhotoProvider {

    override fun id(): Any {
        return Unit
    }

    override fun toBundle(): Bundle? = null

    override val thumbUri: Uri = Uri.EMPTY

    override val uri: Uri = Uri.EMPTY

    override val isNarrow: Boolean = false

    override fun getAspectRatio(): Float = 0f

    override fun getShotRecoverClass(): Class<out PhotoShotRecover>? = null

    override fun createPhoto(): Photo? = null

    override fun createThumbPhoto(openBlankColor: Boolean): Photo? = null
}

/**
 * With no offset, size or drawable, its bounds is null and its aspectRatio is 0.
 */
val emptyShot = PhotoShot(
    photoProvider = emptyProvider,
    offsetInWindow = null,
    size = null,
    photo = null,
)
