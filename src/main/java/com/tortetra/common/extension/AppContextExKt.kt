/*
 * Keeps one process-wide application Context and a weak reference to the current Activity.
 * appContext returns the cached Context; if setApp was never called, it gets the Context by
 * reflection on ActivityThread.currentApplication and caches it. setActivity and
 * setCurrentActivity record the Activity. peekActivity and the getters built on it return that
 * Activity only while it is neither finishing nor destroyed. clearActivityIfCurrent removes the
 * reference only when the caller is the Activity that is recorded.
 */
package com.tortetra.common.extension

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference

@SuppressLint("StaticFieldLeak")
private var cachedAppContext: Context? = null

/**
 * A weak reference lets the recorded Activity be garbage-collected, so get() can return null even
 * without a clear.
 */
private var currentActivityRef: WeakReference<Activity> = WeakReference(null)

/**
 * 默认根据 Activity 生命周期判定是否仍然有效
 */
val livingJudgment: () -> Boolean = { isActivityAlive }

/**
 * 应用上下文的惰性访问点
 */
var appContext: Context
    get() = cachedAppContext ?: currentApplication()
    set(value) = setApp(value)

/**
 * 通过 ActivityThread 取得全局应用上下文并缓存
 */
@SuppressLint("PrivateApi", "DiscouragedPrivateApi")
private fun currentApplication(): Context {
    // Reflection on a hidden framework method; a null result fails the cast and throws, and
    // nothing is cached in that case.
    return Class.forName("android.app.ActivityThread")
        .getDeclaredMethod("currentApplication")
        .invoke(null)
        .let { it as Context }
        .also { cachedAppContext = it }
}

/**
 * 查询当前仍然存活的 Activity
 */
fun peekActivity(): Activity? {
    return currentActivityRef.get()?.takeIf {
        !it.isFinishing && !it.isDestroyed
    }
}

/**
 * 当前可用的 Activity，不存在时直接抛错
 */
val requireActivity: Activity
    get() = checkNotNull(peekActivity()) { "No live Activity is available" }

val isActivityAlive: Boolean
    get() = peekActivity() != null

/**
 * 仅当记录的 Activity 就是 owner 时清除引用
 */
fun clearActivityIfCurrent(owner: Activity) {
    // The identity check means a late onDestroy from an older Activity cannot wipe a newer
    // Activity that was recorded after it.
    if (currentActivityRef.get() === owner) {
        currentActivityRef.clear()
    }
}

/**
 * 记录当前 Activity
 */
fun setActivity(value: Activity) {
    currentActivityRef = WeakReference(value)
}

/**
 * 替换应用级上下文
 */
fun setApp(newContext: Context) {
    cachedAppContext = newContext
}

@JvmName("requireAppContext")
fun getAppContext(): Context = appContext

/**
 * The live Activity recorded by setCurrentActivity, or null.
 */
val currentActivity: Activity?
    get() = peekActivity()

@JvmName("currentActivityOrNull")
fun getCurrentActivity(): Activity? = peekActivity()

fun setCurrentActivity(value: Activity) = setActivity(value)
