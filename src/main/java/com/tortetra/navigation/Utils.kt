/*
 * Logs each checkpoint's time and, after the first, the gap since the previous one, kept in
 * top-level state; calls at 1000 then 1250 log 250.
 */
package com.tortetra.navigation

import com.tortetra.common.util.Logger

var lastTimestamp: Long = 0
var lastText: String = ""

fun logTimestamp(text: String, currentTime: Long = System.currentTimeMillis()) {
    Logger.debug("printTimestamp","$text 时间：$currentTime")
    if (lastTimestamp != 0L) {
        Logger.debug("printTimestamp","$text 距离 $lastText 耗时：${currentTime - lastTimestamp}")
    }
    lastText = text
    lastTimestamp = currentTime
}
