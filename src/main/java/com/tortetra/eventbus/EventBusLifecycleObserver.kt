/*
 * Ties EventBus subscription to a lifecycle. The observer passes the owner itself to the default
 * bus, so the owner must declare the subscriber methods.
 */
package com.tortetra.eventbus

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.greenrobot.eventbus.EventBus

// ON_START 时将 LifecycleOwner 注册到 EventBus，ON_STOP 时注销
class EventBusLifecycleObserver : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                // Each start should be followed by a stop before the next start, because the bus
                // rejects registering a subscriber that is already registered.
                EventBus.getDefault().register(source)
            }

            Lifecycle.Event.ON_STOP -> {
                EventBus.getDefault().unregister(source)
            }

            else -> {}
        }
    }
}
