/*
 * Gives an owner a fresh lifecycle observer, so its default-bus registration follows start and
 * stop.
 */
package com.tortetra.eventbus

import androidx.lifecycle.LifecycleOwner

class EventManager {
    fun register(
        lifecycleOwner: LifecycleOwner,
    ) {
        // Calling this twice for one owner adds two observers.
        val observer: EventBusLifecycleObserver = EventBusLifecycleObserver()
        lifecycleOwner.lifecycle.addObserver(observer)
    }
}
