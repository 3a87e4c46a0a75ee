/*
 * Base Application that sets up the main process in a fixed order: MMKV, then activity callbacks,
 * then the subclass's initModules, then onAppStart. onCreate logs whether the process is in the
 * foreground and then starts that sequence. The activity callbacks count started activities and
 * apply the stored language to each new activity. They also fire onFirstActivityCreated once and
 * set or clear the current activity on resume and destroy. Subclasses must supply initModules and
 * may override the two hooks.
 */
package com.tortetra.common.projectbase

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.os.Bundle
import android.os.Process
import com.tortetra.common.config.getInstance
import com.tortetra.common.extension.clearActivityIfCurrent
import com.tortetra.common.extension.setCurrentActivity
import com.tortetra.common.util.LanguageUtils
import com.tortetra.common.util.Logger
import com.tortetra.common.util.isMainProcess
import com.tencent.mmkv.MMKV

abstract class BaseApplication() : Application() {
    
    companion object {
        private const val TAG = "BaseApplication"
    }
    
    private var startedActivityCount = 0

    /**
     * 标记是否是App首次启动
     */
    private var firstLaunch = true
    
    /**
     * 初始化主进程，入口方法
     */
    fun initOnMainProcess() {
        // In any other process none of the setup below runs, so MMKV and the modules stay
        // uninitialised there.
        if (isMainProcess) {
            Logger.debug(TAG, "application appStartInit")
            // MMKV is initialised before the modules and onAppStart run, so both may use it.
            initMmkv()
            // Registered before any activity can exist, so the first onActivityCreated is always
            // seen.
            registerActivityCallbacks()
            initModules()
            onAppStart()
        } else {
            Logger.debug(TAG, "application appStartInit is not in main process")
        }
    }
    
    /**
     * 在第一个Activity创建时被调用一次
     */
    open fun onFirstActivityCreated() {
    }

    fun initMmkv() {
        MMKV.initialize(this)
    }

    /**
     * 初始化模块
     */
    abstract fun initModules()

    open fun onAppStart() {}

    /**
     * 判断应用程序是否处于前台
     */
    fun isAppInForeground(context: Context): Boolean {
        try {
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // A locked screen counts as background even when the process has foreground
            // importance.
            if (keyguardManager.isKeyguardLocked) {
                return false
            }

            val myPid = Process.myPid()
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // runningAppProcesses may be null; the !! then throws, and the catch turns that into a
            // logged false.
            for (appProcess in activityManager.runningAppProcesses!!) {
                if (appProcess.pid == myPid) {
                    // Only IMPORTANCE_FOREGROUND counts; visible or service importance gives
                    // false.
                    return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
        // Reached when this pid is not in the list or when a lookup threw.
        return false
    }
    
    override fun onCreate() {
        super.onCreate()

        Logger.debug(TAG, "application onCreate")

        if (isAppInForeground(this)) {
            Logger.debug(TAG, "application isApplicationForeground true")
        } else {
            Logger.debug(TAG, "application isApplicationForeground false")
        }

        initOnMainProcess()
    }

    // 注册Activity生命周期回调
    fun registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                Logger.debug(TAG, "onActivityCreated: activity = $activity")

                // 应用当前语言设置到新创建的Activity
                LanguageUtils.applyLanguage(activity, getInstance().getLanguage())

                // The flag is cleared before the hook is called, so the hook runs once per process
                // however many activities are created later.
                if (firstLaunch) {
                    firstLaunch = false
                    onFirstActivityCreated()
                }
            }

            override fun onActivityStarted(activity: Activity) {
                // The counter rises on each start and falls on each stop in onActivityStopped.
                ++startedActivityCount
            }

            override fun onActivityResumed(activity: Activity) {
                // This covers every activity, including ones that do not extend BaseActivity.
                setCurrentActivity(activity)
                Logger.debug(TAG, "onActivityResumed: activity = $activity")
            }

            override fun onActivityPaused(activity: Activity) {
                Logger.debug(TAG, "onActivityPaused: activity = $activity")
            }

            override fun onActivityStopped(activity: Activity) {
                --startedActivityCount
                Logger.debug(TAG, "onActivityStopped: activity = $activity")
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                // Hands the activity to clearActivityIfCurrent, the same call BaseActivity makes
                // in its own onDestroy.
                clearActivityIfCurrent(activity)
                Logger.debug(TAG, "onActivityDestroyed: activity = $activity")
            }
        })
    }
}
