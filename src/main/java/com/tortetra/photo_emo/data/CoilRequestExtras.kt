package com.tortetra.photo_emo.data

import coil3.Extras

/**
 * The coil request extras the photo views set and the decoders read.
 */
object CoilRequestExtras {
    /** Set by a long-image request; it routes the request to the long-image decoder. */
    val longImageKey = Extras.Key(default = false)
    val useLongImageDecoder = longImageKey

    /** Asks the long-image decoder for one sampled bitmap instead of regions. */
    val longImage = Extras.Key(default = false)

    private val first = Extras.Key(default = false)
    private val second = Extras.Key(default = false)
    private val thumbnail = Extras.Key(default = false)

    /** Marks a request of a thumbnail photo. */
    fun firstKey() = first

    /** Marks a long-image request of a thumbnail photo. */
    fun secondKey() = second

    /** Marks a request of a video thumbnail. */
    fun thumbnailKey() = thumbnail
}
