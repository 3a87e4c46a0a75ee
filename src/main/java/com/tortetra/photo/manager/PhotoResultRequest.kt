/*
 * Turns a callback-delivered result into a suspending call: awaitResult stores the continuation,
 * runs launch, and suspends until resume supplies a value. Only one wait runs at a time, and
 * cancel is permanent because cancelled is never reset.
 */
package com.tortetra.photo.manager

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class PhotoResultRequest<T>(private val emptyValue: T) {
    private var continuation: CancellableContinuation<T>? = null
    /**
     * True from launch until resume or a failed launch; while set, a second awaitResult gets
     * emptyValue immediately.
     */
    private var pending = false
    private var cancelled = false

    fun cancel() {
        cancelled = true
        continuation?.cancel()
        continuation = null
    }

    fun resume(result: T) {
        val localContinuation = continuation
        // Cleared before resuming, so a duplicate result callback finds nothing and is ignored.
        continuation = null
        pending = false
        if (localContinuation?.isActive == true) {
            localContinuation.resume(result)
        }
    }

    /**
     * 执行 [launch] 并挂起等待 [resume] 的结果；已取消或已有等待中的请求时直接返回空值。
     * */
    suspend fun awaitResult(launch: () -> Unit): T = suspendCancellableCoroutine { pendingContinuation ->
        if (cancelled || pending) {
            // Resumes at once with emptyValue rather than replacing the waiting continuation.
            pendingContinuation.resume(emptyValue)
            return@suspendCancellableCoroutine
        }
        pending = true
        continuation = pendingContinuation
        pendingContinuation.invokeOnCancellation {
            if (continuation === pendingContinuation) {
                continuation = null
            }
        }
        try {
            launch()
        } catch (e: Exception) {
            // Launch threw, so no result will arrive; release the slot and return emptyValue.
            continuation = null
            pending = false
            if (pendingContinuation.isActive) {
                pendingContinuation.resume(emptyValue)
            }
        }
    }
}
