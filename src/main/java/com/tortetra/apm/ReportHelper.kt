/*
 * Throttles event reports so that at most one runs per 60 seconds, unless a caller passes ignore,
 * which forces it through.
 */
package com.tortetra.apm

object ReportHelper {
    private const val tag = "ReportHelperTAG"
    private var lastReportTime = 0L
    private val throttleIntervalMs = 60_000L

    private fun runThrottled(ignore: Boolean = false,action: () -> Unit) {
        val now = System.currentTimeMillis()
        // lastReportTime starts at 0, so the first call always runs; a forced call also restarts
        // the 60 s window.
        if ((now - lastReportTime) >= throttleIntervalMs||ignore) {
            action()
            lastReportTime = now
        }
    }

    // 构造事件参数
    private fun buildEventParams(key: String, params: Map<String,Any?> = emptyMap()) {
        mapOf(
            "act" to key,
            "act_data" to params
        )
    }

    fun reportEvent(key: String,params: Map<String,Any?>,ignore: Boolean=false) {
        runThrottled(ignore) { buildEventParams(key,params) }
    }
}
