/*
 * Maps AndroidX Lifecycle.Event values one to one onto the app's own LifecycleEvent enum, which
 * AppLifecycleManager stores and passes on.
 */
package com.tortetra.common.projectbase

import androidx.lifecycle.Lifecycle

fun Lifecycle.Event.toLifecycleEvent(): LifecycleEvent {
    return when (this) {
        Lifecycle.Event.ON_CREATE -> LifecycleEvent.ON_CREATE
        Lifecycle.Event.ON_START -> LifecycleEvent.ON_START
        Lifecycle.Event.ON_RESUME -> LifecycleEvent.ON_RESUME
        Lifecycle.Event.ON_PAUSE -> LifecycleEvent.ON_PAUSE
        Lifecycle.Event.ON_STOP -> LifecycleEvent.ON_STOP
        Lifecycle.Event.ON_DESTROY -> LifecycleEvent.ON_DESTROY
        // The else branch also sends any value not listed above to ON_ANY.
        Lifecycle.Event.ON_ANY -> LifecycleEvent.ON_ANY
        else -> LifecycleEvent.ON_ANY
    }
}
