/*
 * Times a flow with one shared timestamp: startTiming stores the current time, and logElapsedTime
 * logs how many ms have passed since then.
 */
package com.tortetra.common.extension

import com.tortetra.common.util.Logger

/**
 * 上一次日志计时的起点。
 */
var startTimeMillis: Long = 0

/**
 * 输出当前流程距离 [startTiming] 记录起点的毫秒耗时。
 * 调用方法：[startTiming]
 */
fun logElapsedTime() {
    // If startTiming was never called, the start is 0 and the whole epoch time in ms is logged.
    Logger.info("Log.time", "${System.currentTimeMillis() - startTimeMillis} ms interval")
}

/**
 * 开始一段临时日志计时流程，记录当前系统时间。
 * 调用方法：[logElapsedTime]
 */
fun startTiming() {
    startTimeMillis = System.currentTimeMillis()
}
