/*
 * Keeps PhotoProvider objects in a shared map keyed by their store time in milliseconds, so
 * callers can pass the returned id instead of the object; takeProvider reads and removes,
 * getProvider only reads.
 */
package com.tortetra.photo_emo.data

import androidx.annotation.MainThread

object PhotoClipperDelivery {

    private val providersById = mutableMapOf<Long, PhotoProvider>()

    @MainThread
    fun takeProvider(id: Long): PhotoProvider? {
        return providersById.remove(id)
    }

    @MainThread
    fun getProvider(id: Long): PhotoProvider? {
        return providersById[id]
    }

    @MainThread
    fun store(photoProvider: PhotoProvider): Long {
        val time = System.currentTimeMillis()
        providersById[time] = photoProvider

        // Pruning happens only during store: at time 21001 an entry keyed 1000 is removed, while
        // at 21000 it stays.
        providersById.entries.iterator().let {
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
        providersById.remove(id)
    }
}
