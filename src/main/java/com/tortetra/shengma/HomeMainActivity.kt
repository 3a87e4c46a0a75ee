/*
 * The main Compose activity. On create it runs a delayed root check off the main thread and shows
 * a dialog if the device is rooted. It handles the launch intent, and two frames later triggers
 * the app's one-time user agent load and sets up WeChat and Alipay payments. The paused flag
 * tracks whether the activity is in the foreground.
 */
package com.tortetra.shengma

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Choreographer
import androidx.lifecycle.lifecycleScope
import com.drarevik.payment.PayManager
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.DeviceUtil
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ComposeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeMainActivity : ComposeActivity() {

    /**
     * Starts true; onCreate and onNewIntent clear it and onPause sets it, so onResume only sees
     * true after a real pause, not on first launch.
     */
    var paused: Boolean = true

    /**
     * 延后两帧执行任务（activity 已结束或销毁时不执行）
     */
    private fun runOnNextFrame(action: () -> Unit) {
        // The inner callback is posted from the outer one, so the action runs two frames later;
        // the finishing/destroyed check is made then, not when posting.
        val choreographer = Choreographer.getInstance()
        choreographer.postFrameCallback {
            Choreographer.getInstance().postFrameCallback {
                if (!isFinishing && !isDestroyed) {
                    action()
                }
            }
        }
    }

    fun handleDataScheme(intent: Intent?) {
        // A null intent or empty data string returns early.
        if (intent == null || TextUtils.isEmpty(intent.dataString)) {
            return
        }
        intent.getBooleanExtra("push", false)
        intent.dataString!!
    }

    private fun handleIntent(intent: Intent?) {
        handleDataScheme(intent)
        Logger.debug("Debug", "onNewIntent scheme = ${intent?.dataString}")
        if (intent != null && intent.dataString != null) {
            if (intent.getBooleanExtra("push", false)) {
                try {
                    intent.getStringExtra("biTag")
                } catch (e: Exception) {
                    Logger.logException(e)
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            // After the 200 ms delay and the IO-thread check, the activity may already be
            // finishing, so that is checked again before showing the dialog.
            delay(200)
            val rooted = withContext(Dispatchers.IO) {
                DeviceUtil.isRooted()
            }
            if (rooted && !isFinishing && !isDestroyed) {
                showAlertDialog(this@HomeMainActivity,"Root", getString2(R.string.l4))
            }
        }
        paused = false
        handleIntent(intent)
        // 延后两帧初始化支付相关管理器
        runOnNextFrame {
            (Interfaces.getAppProvider()).clearCache()
            // In App, clearCache loads the user agent only on its first call, so creating this
            // activity again does not reload it.
            val payManager = PayManager
            payManager.initWxPay(this)
            payManager.registerAlipay(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return the new one.
        setIntent(intent)
        paused = false
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        // Starts only when resuming after onPause.
        if (paused) startHotStartTrace()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun startHotStartTrace() {
        GlobalScope.launch {
            delay(2000)
            if (paused) return@launch
        }
    }
}
