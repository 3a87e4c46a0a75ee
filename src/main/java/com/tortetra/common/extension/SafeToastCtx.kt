/*
 * Wraps a Context so that adding a Toast's window goes through a WindowManager delegate, which
 * logs a BadTokenException instead of crashing. getSystemService returns that delegate for
 * WINDOW_SERVICE, and for LAYOUT_INFLATER_SERVICE it returns a LayoutInflater cloned into this
 * wrapper. Both are built on first request and then reused. getApplicationContext returns a new
 * wrapper, so lookups made through the application context reach the delegate too. Through Kotlin
 * delegation, ToastWindowManager forwards every call it does not override to the real
 * WindowManager.
 */
package com.tortetra.common.extension

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.tortetra.common.util.Logger

/**
 * 设备有时会出现以下错误 
 *   Caused by android.view.WindowManager$BadTokenException: 
 *     Unable to add window - token null is not valid; is your activity running?
 *     
 * 此Context包装器用于包装提供给Toast的Context，因此我们至少可以捕获此异常
 *   使用此类Context显示Toast的方法是：
 *   ```
 *     val ctx = SafeToastCtx(context)
 *     val toast = Toast(ctx).also {
 *         ...
 *     }
 *     toast.show()
 *   ```
 */
internal class SafeToastCtx(ctx: Context) : ContextWrapper(ctx) {
    // 服务取自被包装的 Context，不经过本类的 getSystemService
    private val toastWindowManager: ToastWindowManager by lazy(LazyThreadSafetyMode.NONE) {
        // Reads from baseContext so that the lookup does not recurse into this class's own
        // getSystemService.
        ToastWindowManager(baseContext.getSystemService(WINDOW_SERVICE) as WindowManager)
    }
    private val layoutInflater: LayoutInflater by lazy(LazyThreadSafetyMode.NONE) {
        (baseContext.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater).cloneInContext(this)
    }


    /**
     * The !! throws if the base Context returns null for an unknown service name.
     */
    override fun getSystemService(name: String): Any {
        return when (name) {
            LAYOUT_INFLATER_SERVICE -> layoutInflater
            WINDOW_SERVICE -> toastWindowManager
            else -> super.getSystemService(name)
        }!!
    }

    override fun getApplicationContext(): Context {
        // Each call builds a new wrapper around the base application context.
        return SafeToastCtx(baseContext.applicationContext)
    }

    internal class ToastWindowManager(private val base: WindowManager) : WindowManager by base {

        @SuppressLint("LogNotTimber")
        // 当Context错误（token = null）时，修复：android.view.WindowManager$BadTokenException：无法添加窗口
        override fun addView(view: View?, params: android.view.ViewGroup.LayoutParams?) {
            // Only BadTokenException is caught; the Toast is then not shown, and any other
            // exception still propagates.
            try {
                base.addView(view, params)
            } catch (e: WindowManager.BadTokenException) {
                Logger.errorWithThrowable("SafeToast", "Couldn't add Toast to WindowManager", e)
            }
        }

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun getDefaultDisplay(): Display = base.defaultDisplay
        /**
         * The remaining overrides pass their arguments straight to the wrapped WindowManager.
         */
        override fun removeView(view: View?) {
            base.removeView(view)
        }

        override fun removeViewImmediate(view: View?) {
            base.removeViewImmediate(view)
        }

        override fun updateViewLayout(view: View?, params: android.view.ViewGroup.LayoutParams?) {
            base.updateViewLayout(view, params)
        }
    }
}
