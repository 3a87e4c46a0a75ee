@file:JvmName("PhotoKt")

package com.tortetra.photo_emo.data

import android.net.Uri
import android.os.Bundle

/**
 * id() is always Unit, so every use of this provider shares one id.
 */
val emptyProvider = object : PhotoProvider {

    override fun id(): Any {
        return Unit
    }

    override fun toBundle(): Bundle? = null

    override fun thumbnailUri(): Uri = Uri.EMPTY

    override fun uri(): Uri = Uri.EMPTY

    override fun shotRecoverClass(): Class<out PhotoShotRecover>? = null

    override fun thumbnail(): Photo? = null

    override fun photo(openBlankColor: Boolean): Photo? = null
}

/**
 * With no offset or size, bounds is always null.
 */
val emptyShot = PhotoShot(
    photoProvider = emptyProvider,
    offsetInWindow = null,
    size = null,
    photo = null,
)
