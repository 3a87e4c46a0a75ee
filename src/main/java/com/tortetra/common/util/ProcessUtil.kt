/*
 * Works out the current process name once and checks whether this is the main process, and also
 * offers helpers that act on the current activity or the whole app. The platform API is used on
 * Android P and later, and a reflective call on ActivityThread is the fallback. Both results are
 * cached in lazies, so each lookup runs at most once per process. The main-process flag compares
 * that cached name with the package name.
 */
package com.tortetra.common.util

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.tortetra.common.extension.appContext
import com.tortetra.common.extension.currentActivity

/**
 * Calls the static hidden method with a null receiver; any lookup or invoke failure is logged and
 * gives null.
 */
private fun reflectProcessName(): String? = try {
    val cls = Class.forName("android.app.ActivityThread", false, Application::class.java.classLoader)
    val result = cls.getDeclaredMethod("currentProcessName").run {
        isAccessible = true
        invoke(null)
    }

    result as? String
} catch (e: Exception) {
    Logger.e(e)
    null
}

private fun apiProcessName(): String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    Application.getProcessName() else null

private val reflectProcessNameLazy = lazy { reflectProcessName() }
private val apiProcessNameLazy = lazy { apiProcessName() }

/**
 * 获取当前进程名
 */
private val processNameLazy = lazy {
    // Reflection only runs when the API gives null, such as below P.
    apiProcessName ?: reflectProcessName
}

val processName get() = processNameLazy.value
private val reflectProcessName get() = reflectProcessNameLazy.value
private val apiProcessName get() = apiProcessNameLazy.value

/**
 * Null processName yields false.
 */
private val mainProcessLazy = lazy { appContext.packageName == processName }
val isMainProcess get() = mainProcessLazy.value

fun moveToBackground(nonRoot: Boolean = false) {
    try {
        val activity = currentActivity
        if (activity != null) {
            // On devices whose brand or manufacturer contains this string, the home screen is
            // launched instead of moving the task back.
            if ("transsion" !in Build.BRAND.lowercase() && "transsion" !in Build.MANUFACTURER.lowercase()) {
                activity.moveTaskToBack(nonRoot)
            } else {
                val home = Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                }

                activity.startActivity(home)
            }
        }
    } catch (e: Exception) {
        Logger.e(e)
    }
}

fun recreateActivity() {
    currentActivity?.let { activity ->
        val intent = Intent(activity, activity.javaClass)
        // The intent already holds the class, so starting after finish still opens a fresh
        // instance.
        activity.finish()
        activity.startActivity(intent)
    }
}

fun restartApp() {
    val packageMgr: PackageManager = appContext.packageManager
    // Throws if the package has no launcher activity.
    val intent: Intent = packageMgr.getLaunchIntentForPackage(appContext.packageName)!!
    val mainIntent: Intent = Intent.makeRestartActivityTask(intent.component)

    appContext.startActivity(mainIntent)
    // Kills the process right after queuing the restart intent, so no further code runs.
    Runtime.getRuntime().exit(0)
}
