/*
 * Holds PhotoViewerData in a shared map under the millisecond time of store, which returns that
 * time as the id; takeViewerData consumes an entry, getViewerData peeks, discard drops it.
 */
package com.tortetra.photo_emo.data

import androidx.annotation.MainThread

object PhotoShotDelivery {

    private val viewerDataById = mutableMapOf<Long, PhotoViewerData>()

    @MainThread
    fun takeViewerData(id: Long): PhotoViewerData? {
        return viewerDataById.remove(id)
    }

    @MainThread
    fun getViewerData(id: Long): PhotoViewerData? {
        return viewerDataById[id]
    }

    @MainThread
    fun store(data: PhotoViewerData): Long {
        val time = System.currentTimeMillis()
        viewerDataById[time] = data

        // Entries older than 20 000 ms are dropped only when another store call runs, so unread
        // data stays until then.
        viewerDataById.entries.iterator().let {
            while (it.hasNext()) {
                val entry = it.next()
                //we store data for 20s.
                if (entry.key < time - 20_000) {
                    it.remove()
                }
            }
        }
        return time
    }

    @MainThread
    fun discard(id: Long) {
        viewerDataById.remove(id)
    }
}
