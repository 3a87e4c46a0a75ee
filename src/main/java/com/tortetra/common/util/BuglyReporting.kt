/*
 * Starts Tencent Bugly crash reporting with the fixed app id, turning native crash monitoring off
 * through the user strategy built here.
 */
package com.tortetra.common.util

import android.content.Context
import com.tencent.bugly.crashreport.CrashReport

object BuglyReporting {
    const val appId: String = "YOUR_BUGLY_APP_ID"

    fun init(context: Context) {
        CrashReport.initCrashReport(context, appId, false, createUserStrategy(context))
    }

    fun createUserStrategy(context: Context): CrashReport.UserStrategy {
        return CrashReport.UserStrategy(context).apply {
            setEnableNativeCrashMonitor(false)
        }
    }
}
