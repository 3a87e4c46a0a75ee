/*
 * Clipper output: image Uri plus width and height, -1 when unknown.
 */
package com.tortetra.photo_emo.activity

import android.net.Uri

public class PhotoClipperResult(
    public val width: Int,
    public val height: Int,
    public val uri: Uri
)
