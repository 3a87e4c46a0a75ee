package com.tortetra.common.projectbase

/**
 * Process lifecycle events as AppLifecycleManager relays them (see toLifecycleEvent).
 */
enum class LifecycleEvent {
    ON_CREATE,
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY,
    ON_ANY
}
