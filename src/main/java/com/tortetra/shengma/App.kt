/*
 * The Application class for the app. When the base context is attached it checks the app signature
 * and registers itself as a lifecycle observer. initModules registers it as the TYPE_APP provider,
 * builds the feature modules and starts network monitoring. Foreground and background events drive
 * device reporting and pending payment recovery. clearCache loads the WebView user agent once:
 * from MMKV if cached, otherwise from a WebView created shortly afterwards on the main looper.
 */
package com.tortetra.shengma

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.drarevik.pratices.PracticeModule
import com.drarevik.share.util.UMengUtils
import com.drarevik.shm.parent.ParentModule
import com.tortetra.apm.NetworkStatusManager
import com.tortetra.base.BaseModule
import com.tortetra.base.util.SPParamsUtil
import com.tortetra.biz.user.UserMoudle
import com.tortetra.biz.user.vip.pay.PendingPaymentRecovery
import com.tortetra.common.projectbase.AppLifecycleEventObserver
import com.tortetra.common.projectbase.AppLifecycleManager
import com.tortetra.common.projectbase.BaseApplication
import com.tortetra.common.projectbase.IAppProvider
import com.tortetra.common.projectbase.InterfaceType
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.LifecycleEvent
import com.tortetra.common.util.BuglyReporting
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getDefaultMmkv
import com.tortetra.common.util.isAppSignatureValid
import com.tortetra.muhome.HomeMoudle
import com.tortetra.network.manager.RetrofitManager
import com.tortetra.network.risk.DeviceReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class App @JvmOverloads constructor(private var isPageInitialized: Boolean = false) : BaseApplication(), IAppProvider,
    AppLifecycleEventObserver {
    /**
     * Set by the first clearCache call, so the user agent is loaded at most once per process.
     */
    private var started = false

    var startPending = true

    /**
     * SupervisorJob keeps one failing child from cancelling the others; Main.immediate runs at
     * once when already on the main thread.
     */
    val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    override fun getAppName(): String {
        return "1.0.5"
    }

    override fun getVersionCode(): Int {
        return 6
    }

    override fun init() {
    }

    override var hasDestination: Boolean = false

    private var navigationReady = false

    /**
     * Takes a snapshot of hasDestination; setting hasDestination true later has no effect until
     * update runs again.
     */
    override fun update() {
        navigationReady = hasDestination
    }

    /**
     * Both flags must be true, so clearing hasDestination makes this false at once, even without
     * another update.
     */
    override fun isNavigationReady(): Boolean = navigationReady && hasDestination

    override fun onAppStart() {
        UMengUtils.initUmeng {
            val userProvider = Interfaces.getUserProvider()
            // The alias is set only when a user is present; a missing userId becomes an empty
            // string.
            if (userProvider.getUserInfo() != null) {
                UMengUtils.addAlias2(userProvider.getUserInfo()?.userId ?: "")
            }
        }
        // Bugly starts only after the privacy agreement has been accepted.
        if(SPParamsUtil.isPrivacyChecked()){
            BuglyReporting.init(this@App)
        }
    }

    override fun onLifecycleEvent(event: LifecycleEvent) {
        Logger.debug(logTag, "app onStateChanged event = $event")
        // On ON_START, the device report is sent if due and pending payments are resumed; on
        // ON_STOP only the attempt is marked.
        if (event == LifecycleEvent.ON_START) {
            if (startPending) {
                startPending = false
            }
            // APP 回到前台时检查是否需要上报设备信息
            DeviceReporter.reportIfDue()
            PendingPaymentRecovery.onForegroundOrCallback()
        } else if (event == LifecycleEvent.ON_STOP) {
            DeviceReporter.markAttempt()
        }
    }

    override fun initModules() {
        RetrofitManager.releaseHostEnabled = true
        // This app is registered as the TYPE_APP provider before the modules are constructed.
        Interfaces.register(InterfaceType.TYPE_APP, this)
        BaseModule()
        UserMoudle()
        HomeMoudle()
        PracticeModule()
        ParentModule()
        // If network monitoring fails to start, the exception is logged and startup goes on.
        try {
            NetworkStatusManager(this, null).startMonitoring()
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    override fun clearCache() {
        if (!started) {
            started = true
            loadCachedUserAgent()
        }
    }

    override fun isLoggedIn(): Boolean {
        return isPageInitialized
    }

    override fun setDebugMode(debugMode: Boolean) {
        isPageInitialized = debugMode
    }

    override fun isDebugMode(): Boolean {
        return false
    }

    override fun refreshApp() {
    }

    override fun onFirstActivityCreated() {
    }

    companion object {
        internal const val logTag = "ProjectZ"
    }

    override fun attachBaseContext(base: Context?) {
        // super runs first so the context exists for the check; a thrown SecurityException stops
        // startup before the observer is added.
        super.attachBaseContext(base)
        if(!isAppSignatureValid(this)){
            // 防盗版
            throw SecurityException("应用签名校验失败，请安装官方版本")
        }
        AppLifecycleManager.addObserver(this)
    }

    var webViewUserAgent: String = ""
    /**
     * Stops a second delayed WebView lookup from being scheduled while the first is still waiting.
     */
    private var uaInitScheduled = false   // 防止重复调度

    private fun loadCachedUserAgent() {
        val initialUA = getDefaultMmkv().getString("WebViewUserAgent", "").orEmpty()
        webViewUserAgent = initialUA
        // A non-blank cached value is used as it is; otherwise webViewUserAgent stays blank until
        // the posted task fills it about 100 ms later.
        if (webViewUserAgent.isBlank() && !uaInitScheduled) {
            uaInitScheduled = true
            // 缓存中没有时，延迟 0.1 秒后通过 WebView 获取并缓存
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs on the main looper, the thread WebView must be used on; the view is only
                // read for its default user agent and then destroyed.
                val webView = WebView(this@App)
                WebView.setWebContentsDebuggingEnabled(false)
                val userAgent = webView.settings.userAgentString
                webViewUserAgent = userAgent
                Logger.debug(logTag, "init UA use WebView, userAgent = $userAgent")
                getDefaultMmkv().putString("WebViewUserAgent", webViewUserAgent).apply()
                webView.destroy()
            }, 100)
        }
    }

    private fun toParamPair(key: String, map: Map<String, Any?>): Pair<String, String> {
        return key to (map[key]?.toString() ?: "")
    }

}
