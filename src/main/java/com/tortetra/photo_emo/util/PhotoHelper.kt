package com.tortetra.photo_emo.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File

/** Where the picker keeps the files it writes. */
object PhotoHelper {
    /** The folder of clipped pictures in the app's cache, made when missing. */
    fun clipCacheDir(context: Context): File = File(context.cacheDir, "photo_clip").apply { mkdirs() }
}

/** Writes the bitmap into [dir] as a JPEG for upload and returns the file's uri. */
fun Bitmap.save4Upload(dir: File): Uri {
    val file = File(dir, "clip_${System.currentTimeMillis()}.jpg")
    file.outputStream().use { compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return Uri.fromFile(file)
}
