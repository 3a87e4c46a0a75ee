/*
 * Makes a one-shot decision on the first submit result. A completed plan of sessionTypeCode has
 * its continuation stored until runPendingContinuation; any other result runs it at once.
 */
package com.drarevik.pratices.ui.report

class PracticeSubmitCompletionGate {
    var handled = false
    var pendingContinuation: (() -> Unit)? = null
    private val opened = kotlinx.coroutines.CompletableDeferred<Unit>()

    /** Suspends until the gate has let its continuation run, or had none to hold back. */
    suspend fun awaitOpen() = opened.await()

    fun runPendingContinuation() {
        pendingContinuation?.let { next ->
            pendingContinuation = null
            next()
        }
        opened.complete(Unit)
    }

    // 只处理第一次结果；计划完成时暂存后续操作，等待 runPendingContinuation 执行
    fun deferCompletion(resultResp: ResultResp?, onContinue: () -> Unit): Boolean {
        // Later calls only report whether a continuation is still waiting.
        if (handled) return pendingContinuation != null
        handled = true
        if (resultResp?.sessionType == sessionTypeCode && resultResp?.planCompleted == true) {
            pendingContinuation = onContinue
            return true
        }
        onContinue()
        opened.complete(Unit)
        return false
    }
}
