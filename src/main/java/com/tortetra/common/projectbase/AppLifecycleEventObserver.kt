/*
 * Contract for receiving app-wide lifecycle changes as LifecycleEvent values.
 */
package com.tortetra.common.projectbase

import androidx.lifecycle.LifecycleObserver

interface AppLifecycleEventObserver : LifecycleObserver {
    /**
     * 生命周期通知
     */
    fun onLifecycleEvent(event: LifecycleEvent)
}
