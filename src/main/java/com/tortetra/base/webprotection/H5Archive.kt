package com.tortetra.base.webprotection

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/**
 * The encrypted local web bundle (`assets/sm_h5/resources.h5b`) behind the signature check.
 * This holds only what [H5AssetLoader] calls: the path rules and a reader that refuses, because
 * the bundle, its keys and its decoder are not part of this source.
 */
internal object H5Archive {

    /** A path that leaves the asset root or is empty is not served. */
    fun validate(path: String) {
        if (path.isEmpty() || path.split('/').any { it == ".." } || path.startsWith("/")) {
            throw FileNotFoundException(path)
        }
    }

    /** The local web pages under `html/` come only from the bundle. */
    fun isProtectedPath(path: String): Boolean = path.startsWith("html/")

    class Reader(
        openResourceStream: () -> InputStream,
        aesKey: ByteArray,
        publicKey: ByteArray
    ) {
        init {
            if (aesKey.isEmpty() || publicKey.isEmpty()) {
                throw IOException("H5 package keys unavailable")
            }
        }

        fun readResource(path: String): ByteArray =
            throw IOException("H5 package cannot be read: $path")
    }
}
