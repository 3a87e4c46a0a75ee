package com.tortetra.common.extension

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 为 Lifecycle 绑定一个独立的事件监听器。
 *
 * @param action 生命周期事件回调。
 * @return 已经注册到 Lifecycle 上的监听器实例，调用方释放时必须使用它。
 */
inline fun Lifecycle.observeLifecycle(crossinline action: (LifecycleOwner, Lifecycle.Event) -> Unit): LifecycleEventObserver {
    // Each call builds a new observer. Keep the returned instance, because only that exact object
    // can be removed later.
    return LifecycleEventObserver { source, event ->
        action(source, event)
    }.also { observer ->
        this.addObserver(observer)
    }
}

/**
 * 移除生命周期监听器。
 *
 * @param observer 通过 [observeLifecycle] 创建的监听器实例。
 */
fun Lifecycle.removeLifecycleObserver(observer: LifecycleEventObserver) {
    this.removeObserver(observer)
}
