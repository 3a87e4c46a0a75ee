package com.tortetra.photo_emo.data

import android.os.Bundle

/**
 * Convert a data bundle to the data[PhotoShot] it represents.
 */
interface PhotoShotRecover {
    /**
     * The result may be null, so callers must handle that case.
     */
    fun restore(bundle: Bundle): PhotoShot?
}
