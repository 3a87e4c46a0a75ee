/*
 * Follows the lifecycle of the whole process through ProcessLifecycleOwner and passes each change
 * on to registered observers. The first access to the object runs the init block, which subscribes
 * once. After that, each event is converted to LifecycleEvent, stored in currentEvent and sent to
 * every observer. isResumed reads the stored value.
 */
package com.tortetra.common.projectbase

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.tortetra.common.util.Logger

object AppLifecycleManager {
    private const val TAG = "AppLifecycleManager"

    private val observers = mutableListOf<AppLifecycleEventObserver>()
    /**
     * Starts as ON_ANY, so isResumed is false until the process reports ON_RESUME.
     */
    private var currentEvent: LifecycleEvent = LifecycleEvent.ON_ANY

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleEventObserver { _, event ->
            currentEvent = event.toLifecycleEvent()
            Logger.debug(TAG, "lifecycleEvent = $currentEvent")

            // Iterates over a copy, so an observer may add or remove observers inside its
            // callback.
            observers.toList().forEach { it.onLifecycleEvent(currentEvent) }
        })
    }

    @MainThread
    fun addObserver(observer: AppLifecycleEventObserver) {
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
    }

    fun isResumed(): Boolean {
        return currentEvent == LifecycleEvent.ON_RESUME
    }

    @MainThread
    fun removeObserver(observer: AppLifecycleEventObserver) {
        if (observers.contains(observer)) {
            observers.remove(observer)
        }
    }
}
