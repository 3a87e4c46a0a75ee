/*
 * Keeps one WebView alive for a screen and exposes its loading, error and rebuild state as Compose
 * state, which the WebViewClient built in createWebView updates from page callbacks. Loads go
 * through loadUrlIfReady or preloadUrl: each compares against the last requested URL stored as a
 * view tag and posts the real load to the view's queue, and loadGeneration lets rebuilds, crashes
 * and newer loadUrl calls drop queued loadUrl requests. When enableDiagnostics runs in a debug
 * build, the client logs requests and errors and injects diagnostic scripts at document start,
 * page start and page finish. initialize must run first, since every method touching webView
 * returns early or does nothing until then. After a renderer crash handled here, recreateWebView
 * builds a fresh view and bumps reloadKey.
 */
package com.tortetra.base.views.webview

import Res.R

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.tortetra.base.webprotection.H5AssetLoader
import com.tortetra.common.util.Logger

class WebViewViewModel : ViewModel() {

    /**
     * Page identity that logNativeState puts in front of each native log line; enableDiagnostics
     * joins these fields with the current URL to decide whether the environment is logged again.
     */
    data class CompatibilityDiagnosticsConfig(
        val pageName: String,
        val pageType: String,
        val pageMode: String,
        val urlProvider: () -> String?
    )

    /**
     * Assigned only by createWebView, so reading it before initialize throws; replaced by a new
     * instance on every rebuild, so a reference held by a caller can go stale.
     */
    @SuppressLint("StaticFieldLeak")
    lateinit var webView: WebView
        private set
    /**
     * Bridge returned by WebViewProvider together with the view and swapped along with it; every
     * use is a safe call, so bridge methods called before initialize do nothing.
     */
    private var jsCallAndroid: JsCallAndroid? = null
    /**
     * Set once by initialize and never cleared; it is the guard that keeps the lateinit webView
     * from being read too early.
     */
    private var initialized = false
    /**
     * Kept so that ensureInitialized and recreateWebView rebuild the view with the same bridge
     * setting the first initialize used.
     */
    private var enableJsBridge = true
    /**
     * Non-null only after enableDiagnostics ran with debug logging on; nothing here sets it back
     * to null, and every diagnostic log and script injection checks it.
     */
    private var diagnosticsConfig: CompatibilityDiagnosticsConfig? = null
    /**
     * Holds "pageName|pageType|pageMode|url" from the last environment log, so repeated
     * enableDiagnostics calls for the same page and URL log only once.
     */
    private var lastDiagnosticsKey: String? = null
    /**
     * Only limits the unsupported-feature message to one log per ViewModel; injection still falls
     * back to the evaluateJavascript calls in the client.
     */
    private var jsFallbackApplied = false
    /**
     * Origins that already have a document-start script on the current WebView; the scripts belong
     * to that view, so both rebuild paths clear the set.
     */
    private val installedOrigins = linkedSetOf<String>()

    /**
     * Written from public methods and client callbacks; onPageFinished or a main-frame error is
     * what sets loading back to false after a load starts.
     */
    val loading: MutableState<Boolean> = mutableStateOf(false)
    val errorState: MutableState<Boolean> = mutableStateOf(false)
    val errorUrl: MutableState<String?> = mutableStateOf(null)
    /**
     * Goes up by one each time webView becomes a new instance, giving observers a changing value
     * to react to the swap.
     */
    val reloadKey: MutableIntState = mutableIntStateOf(0)
    /**
     * True from a crash handled in onRenderProcessGone until the next createWebView; while set,
     * load methods return early and destroy is skipped because the crash handler already destroyed
     * the view.
     */
    private var rendererCrashed = false

    /**
     * 置位后，渲染进程崩溃由本 ViewModel 的 WebViewClient 自行处理，而不是交给默认实现。
     */
    private var closed = false

    /**
     * Any increment makes earlier loadUrl posts stale; e.g. loadUrl(A) posts with generation 1 and
     * loadUrl(B) with 2, so when A's runnable runs, 1 != 2 and only B loads.
     */
    private var loadGeneration = 0L

    /**
     * A second call is ignored even with a different enableJsBridge; the view is created before
     * initialized is set, so a failing createWebView leaves the ViewModel uninitialized.
     */
    fun initialize(context: Context, enableJsBridge: Boolean = true) {
        if (initialized) return
        this.enableJsBridge = enableJsBridge
        createWebView(context)
        initialized = true
    }

    /**
     * Does nothing unless debug logging is on. If it runs before initialize, only the config is
     * stored; the environment log and the start script for this URL then wait for a later call,
     * while the client still sees the config through later navigations.
     */
    fun enableDiagnostics(
        context: Context,
        pageName: String,
        pageType: String,
        pageMode: String,
        urlProvider: () -> String?
    ) {
        if (!Logger.isDebugEnabled()) return
        diagnosticsConfig = CompatibilityDiagnosticsConfig(
            pageName = pageName,
            pageType = pageType,
            pageMode = pageMode,
            urlProvider = urlProvider
        )
        if (!initialized) return
        val url = urlProvider.invoke()
        val diagnosticsKey = "$pageName|$pageType|$pageMode|$url"
        // The same key on a repeat call skips logEnvironment, but installStartScript still runs
        // and does its own per-origin dedup.
        if (lastDiagnosticsKey != diagnosticsKey) {
            WebViewCompatibilityDiagnostics.logEnvironment(
                context = context.applicationContext,
                webView = webView,
                pageName = pageName,
                pageType = pageType,
                pageMode = pageMode,
                url = url
            )
            lastDiagnosticsKey = diagnosticsKey
        }
        installStartScript(url)
    }

    /**
     * Only a ConfigurableWebView reads the flag; other view types keep scrolling. The reset to 0,0
     * is posted, so it runs after work already queued on the view.
     */
    fun setScrollEnabled(enabled: Boolean) {
        if (!initialized) return
        (webView as? ConfigurableWebView)?.scrollEnabled = enabled
        if (!enabled) {
            // 禁用滚动时重置滚动位置
            webView.post { webView.scrollTo(0, 0) }
        }
    }

    /**
     * Goes only to the current bridge; createWebView does not carry it to a new bridge, and
     * loadUrl installs its own handler on every load anyway.
     */
    fun setCustomActions(handler: ICustomJsActions?) {
        jsCallAndroid?.setCustomActionHandler(handler)
    }

    fun setKidIdProvider(provider: (() -> String)?) {
        jsCallAndroid?.setKidIdProvider(provider)
    }

    /**
     * No method sets it back to false, so every later renderer crash of any view built here takes
     * the custom path in onRenderProcessGone.
     */
    fun markClosed() {
        closed = true
    }

    /**
     * 清理自定义 JS 回调接口。
     */
    fun clearCustomActions(expectedHandler: ICustomJsActions? = null) {
        jsCallAndroid?.clearCustomActionHandler(expectedHandler)
    }

    fun hasDiagnostics(): Boolean = diagnosticsConfig != null

    /**
     * 通过 post 延后执行加载，并用加载代数丢弃已过期的请求。
     */
    private fun loadUrl(url: String, handler: ICustomJsActions, forceReload: Boolean) {
        // The view is captured so the posted block can detect by identity that webView was
        // replaced between posting and running, even if the generation was not bumped.
        val view = webView
        // 每次请求递增代数，post 回调中代数不一致即视为过期请求。
        val generation = ++loadGeneration
        view.post {
            if (generation != loadGeneration || view !== webView) {
                Logger.error("WebViewDiag", "ignore stale load request url=$url generation=$generation")
                return@post
            }
            // The handler is installed when the load actually runs, not when it is requested, so a
            // dropped stale request never replaces a newer request's handler.
            jsCallAndroid?.setCustomActionHandler(handler, true)
            val lastLoadedUrl = view.getTag(R.id.d) as? String
            // A same-URL skip must clear loading itself, because loadUrlIfReady already set it
            // true and no page callback will come to reset it.
            if (!forceReload && lastLoadedUrl == url) {
                Logger.error("WebViewDiag", "loadUrl skip same url=$url")
                loading.value = false
                return@post
            }
            Logger.error("WebViewDiag", "loadUrl url=$url, lastLoadedUrl=$lastLoadedUrl, forceReload=$forceReload")
            // The tag is written before loadPage, so it records the requested URL, not a finished
            // page; isLoadedUrl reports true even if this load later fails.
            view.setTag(R.id.d, url)
            // Runs before navigation begins so the document-start script for the new origin is in
            // place for its first document.
            onUrlChanged(url)
            WebViewProvider.loadPage(view, url)
        }
    }

    fun isLoadedUrl(url: String): Boolean {
        if (initialized && !rendererCrashed) {
            return webView.getTag(R.id.d) as? String == url
        }
        return false
    }

    /**
     * Unlike loadUrlIfReady, it takes no generation and sets no handler, so it neither cancels nor
     * is cancelled by queued loadUrl requests. The tag is checked again inside the post because
     * another load may have set the same URL in between.
     */
    fun preloadUrl(url: String) {
        if (!initialized || rendererCrashed) return
        errorState.value = false
        errorUrl.value = null
        if (isLoadedUrl(url)) {
            Logger.error("WebViewDiag", "preloadUrl skip same url=$url")
            loading.value = false
            return
        }
        loading.value = true
        webView.post {
            val lastLoadedUrl = webView.getTag(R.id.d) as? String
            if (lastLoadedUrl == url) {
                loading.value = false
                return@post
            }
            Logger.error("WebViewDiag", "preloadUrl load url=$url, lastLoadedUrl=$lastLoadedUrl")
            webView.setTag(R.id.d, url)
            onUrlChanged(url)
            WebViewProvider.loadPage(webView, url)
        }
    }

    fun preload(url: String) {
        preloadUrl(url)
    }

    /**
     * Clears the error and shows loading at once, before the deferred load runs; before initialize
     * or after a crash the call is ignored, so callers must rebuild first.
     */
    fun loadUrlIfReady(url: String, handler: ICustomJsActions, forceReload: Boolean = false) {
        if (!initialized || rendererCrashed) return
        errorState.value = false
        errorUrl.value = null
        loading.value = true
        loadUrl(url, handler, forceReload)
    }

    /**
     * Keeps the same WebView and posts a reload through WebViewProvider; loading stays true until
     * onPageFinished or a main-frame error clears it.
     */
    fun recycleWebView() {
        if (!initialized || rendererCrashed) return
        errorState.value = false
        errorUrl.value = null
        loading.value = true
        webView.post { WebViewProvider.reloadPage(webView) }
    }

    /**
     * 未初始化时直接创建 WebView；否则撤销旧回调、销毁当前 WebView 并重新创建，
     * 同时递增 reloadKey 并重置加载与错误状态。始终返回 true。
     */
    fun ensureInitialized(context: Context): Boolean {
        if (!initialized) {
            initialize(context)
            return true
        }

        // Cancels loadUrl posts queued for the old view before it is destroyed.
        loadGeneration++
        jsCallAndroid?.clearCustomActionHandler()
        (webView.parent as? ViewGroup)?.removeView(webView)
        // After a crash handled here the view was already destroyed in onRenderProcessGone, so
        // destroying it again is skipped.
        if (!rendererCrashed) {
            webView.destroy()
        }
        installedOrigins.clear()
        createWebView(context)
        reloadKey.intValue += 1
        errorState.value = false
        errorUrl.value = null
        loading.value = false
        return true
    }

    /**
     * The client is an anonymous object that closes over this ViewModel, so its callbacks write
     * the shared Compose state and read diagnosticsConfig as it is at call time. Clearing
     * rendererCrashed here re-enables loads after both ensureInitialized and recreateWebView.
     */
    private fun createWebView(context: Context) {
        val (view, jsAndroid) = WebViewProvider.createWebView(context, enableJsBridge)
        view.webViewClient = object : WebViewClient() {
            private val assetLoader = H5AssetLoader(context.applicationContext)

            // Always returns super's result, so the WebView handles the navigation itself; with
            // diagnostics on, the target origin gets its start script before that document loads,
            // covering links and redirects to new origins.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (diagnosticsConfig != null) {
                    installStartScript(request.url.toString())
                    Logger.error(
                        "CommonLocalWebDiag",
                        "shouldOverrideUrlLoading method=${request.method} " +
                            "mainFrame=${request.isForMainFrame} redirect=${request.isRedirect} " +
                            "gesture=${request.hasGesture()} url=${request.url}"
                    )
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                logNativeState("history url=$url isReload=$isReload")
            }

            override fun onLoadResource(view: WebView, url: String?) {
                super.onLoadResource(view, url)
                if (diagnosticsConfig != null) {
                    Logger.error("CommonLocalWebDiag", "loadResource url=$url")
                }
            }

            // A new page start clears any earlier error and turns loading on, including for
            // navigations started by the page itself.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Logger.error("WebViewViewModel", "onPageStarted url=$url")
                logNativeState("onPageStarted url=$url title=${view.title}")
                injectDiagnosticsScript(view, url, "onPageStarted")
                errorState.value = false
                errorUrl.value = null
                loading.value = true
            }

            // The diagnostic script runs now and again after 1000 and 3000 ms, each time with
            // view.url at that moment, so later results reflect changes the page makes after
            // finishing; loading is cleared here whatever the outcome.
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                Logger.error("WebViewViewModel", "onPageFinished url=$url")
                logNativeState(
                    "onPageFinished url=$url title=${view.title} progress=${view.progress} " +
                        "measured=${view.measuredWidth}x${view.measuredHeight} contentHeight=${view.contentHeight}"
                )
                injectDiagnosticsScript(view, url, "onPageFinished")
                view.postDelayed({ injectDiagnosticsScript(view, view.url, "onPageFinished+1000ms") }, 1000)
                view.postDelayed({ injectDiagnosticsScript(view, view.url, "onPageFinished+3000ms") }, 3000)
                injectParentCenterScript(view, url)
                loading.value = false
            }

            // Only logs; the response is left to super, whose default behavior cancels the load.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                super.onReceivedSslError(view, handler, error)
                logNativeState("onReceivedSslError url=${error.url} primaryError=${error.primaryError} cert=${error.certificate}")
            }

            // Three tiers, all for status 400 and up: a main-frame 404 sets the error state; a 500
            // from ".../api/user" is logged under WebViewViewModel and the page stays; a 500 for
            // "/img/a.png" is logged only when diagnostics are on. Statuses below 400 are ignored.
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (request.isForMainFrame && errorResponse.statusCode >= 400) {
                    Logger.error("WebViewViewModel", "onReceivedHttpError url=${request.url}, statusCode=${errorResponse.statusCode}")
                    logNativeState(
                        "onReceivedMainFrameHttpError method=${request.method} redirect=${request.isRedirect} " +
                            "url=${request.url} status=${errorResponse.statusCode} reason=${errorResponse.reasonPhrase}"
                    )
                    errorState.value = true
                    errorUrl.value = request.url.toString()
                    loading.value = false
                    return
                }
                if (errorResponse.statusCode >= 400 && isTrackableUrl(request.url.toString())) {
                    Logger.error("WebViewViewModel", "onReceivedSubresourceHttpError url=${request.url}, statusCode=${errorResponse.statusCode}")
                    return
                }
                if (errorResponse.statusCode >= 400 && diagnosticsConfig != null) {
                    Logger.error(
                        "CommonLocalWebDiag",
                        "onReceivedSubresourceHttpError method=${request.method} " +
                            "redirect=${request.isRedirect} url=${request.url} status=${errorResponse.statusCode} " +
                            "reason=${errorResponse.reasonPhrase}"
                    )
                }
            }

            // Same tiers as onReceivedHttpError without a status check: only a failed main frame
            // sets the error state, subresource failures are just logged.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                if (request.isForMainFrame) {
                    Logger.error("WebViewViewModel", "onReceivedError url=${request.url}, code=${error.errorCode}, desc=${error.description}")
                    logNativeState(
                        "onReceivedMainFrameError method=${request.method} redirect=${request.isRedirect} " +
                            "url=${request.url} code=${error.errorCode} desc=${error.description}"
                    )
                    errorState.value = true
                    errorUrl.value = request.url.toString()
                    loading.value = false
                    return
                }
                if (isTrackableUrl(request.url.toString())) {
                    Logger.error("WebViewViewModel", "onReceivedSubresourceError url=${request.url}, code=${error.errorCode}, desc=${error.description}")
                    return
                }
                if (diagnosticsConfig != null) {
                    Logger.error(
                        "CommonLocalWebDiag",
                        "onReceivedSubresourceError method=${request.method} " +
                            "redirect=${request.isRedirect} url=${request.url} code=${error.errorCode} desc=${error.description}"
                    )
                }
            }

            // WebView calls this off the UI thread. Every request goes to the asset loader;
            // returning null lets WebView load it normally, and the hit or miss is logged only for
            // localhost/assets URLs with diagnostics on.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val requestUrl = request.url.toString()
                val shouldLogRequest = diagnosticsConfig != null || isTrackableUrl(requestUrl)
                if (shouldLogRequest) {
                    Logger.error(
                        if (diagnosticsConfig != null) "CommonLocalWebDiag" else "WebViewDiag",
                        "request method=${request.method}, mainFrame=${request.isForMainFrame}, " +
                            "redirect=${request.isRedirect}, url=$requestUrl"
                    )
                }
                // 请求交给 H5AssetLoader，命中本地资源时返回其响应。
                val intercepted = assetLoader.shouldInterceptRequest(request.url)
                if (diagnosticsConfig != null && (requestUrl.startsWith("http://localhost/assets/") || requestUrl.startsWith("https://localhost/assets/"))) {
                    Logger.error(
                        "CommonLocalWebDiag",
                        "assetLoader url=$requestUrl hit=${intercepted != null} " +
                            "mime=${intercepted?.mimeType} encoding=${intercepted?.encoding} status=${intercepted?.statusCode}"
                    )
                }
                return intercepted
            }

            /**
             * 未置位 closed 时交给默认实现；否则撤销当前加载与回调、记录错误状态，
             * 并把崩溃的 WebView 从父容器移除后销毁。
             */
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                if (!closed) {
                    return super.onRenderProcessGone(view, detail)
                }
                if (view === webView) {
                    // 递增加载代数，使尚未执行的加载回调失效。
                    loadGeneration++
                    jsCallAndroid?.clearCustomActionHandler()
                    rendererCrashed = true
                    errorState.value = true
                    errorUrl.value = view.url
                    loading.value = false
                }
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
                return true
            }
        }
        webView = view
        jsCallAndroid = jsAndroid
        rendererCrashed = false
    }

    /**
     * 渲染进程崩溃后重建 WebView，并递增 reloadKey。
     */
    fun recreateWebView(context: Context): Boolean {
        if (!initialized || !rendererCrashed) return false
        // 新 WebView 尚未安装任何 document-start 脚本，此前记录的 origin 不再有效。
        installedOrigins.clear()
        createWebView(context)
        reloadKey.intValue += 1
        errorState.value = false
        errorUrl.value = null
        loading.value = false
        return true
    }

    /**
     * Public so callers can install the start script for a URL before loading it; does nothing
     * without diagnostics.
     */
    fun onUrlChanged(url: String) {
        if (diagnosticsConfig == null) return
        installStartScript(url)
    }

    /**
     * Needs the DOCUMENT_START_SCRIPT feature; without it, diagnostics rely on the page start and
     * finish injections. An origin is added to the set before the install, so if
     * addDocumentStartJavaScript throws, that origin is not tried again on this view; the script
     * affects only documents loaded after install.
     */
    private fun installStartScript(graftH5Url: String?) {
        if (diagnosticsConfig == null) return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            if (!jsFallbackApplied) {
                Logger.error("CommonLocalWebDiag", "documentStartScript unsupported, fallback to lifecycle evaluateJavascript url=$graftH5Url")
                jsFallbackApplied = true
            }
            return
        }
        val origin = originOf(graftH5Url) ?: run {
            Logger.error("CommonLocalWebDiag", "documentStartScript skip invalid origin url=$graftH5Url")
            return
        }
        if (!installedOrigins.add(origin)) return
        runCatching {
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                WebViewCompatibilityDiagnostics.buildDiagnosticScript("document-start"),
                setOf(origin)
            )
        }.onSuccess {
            Logger.error("CommonLocalWebDiag", "documentStartScript installed origin=$origin")
        }.onFailure { error ->
            Logger.error("CommonLocalWebDiag", "documentStartScript installFailed origin=$origin error=${error.message}")
        }
    }

    /**
     * runCatching covers only a synchronous throw from evaluateJavascript; the script's result
     * comes back later in the callback as a JSON string and is logged there.
     */
    private fun injectDiagnosticsScript(view: WebView, url: String?, entryPoint: String) {
        if (diagnosticsConfig == null) return
        Logger.error("CommonLocalWebDiag", "inject entry=$entryPoint url=$url")
        runCatching {
            view.evaluateJavascript(
                WebViewCompatibilityDiagnostics.buildDiagnosticScript(entryPoint)
            ) { result ->
                Logger.error(
                    "CommonLocalWebDiag",
                    "injectResult entry=$entryPoint result=$result"
                )
            }
        }.onFailure { error ->
            Logger.error(
                "CommonLocalWebDiag",
                "injectFailed entry=$entryPoint url=$url error=${error.message}"
            )
        }
    }

    /**
     * 父页面诊断脚本只在 debug 下开启，且只针对用户中心页执行。
     */
    private fun injectParentCenterScript(view: WebView, url: String?) {
        // Gated only by debug logging, not by diagnosticsConfig, so it runs on every matching
        // onPageFinished even if enableDiagnostics was never called; the URL check is a plain
        // substring match.
        if (!Logger.isDebugEnabled()) return
        if (url.isNullOrBlank() || !url.contains("/studyh5/personal-center")) return
        Logger.error("WebViewDiag", "injectParentCenterDiagScript url=$url")
        view.evaluateJavascript(WebViewProvider.buildParentCenterDiagScript()) { result ->
            Logger.error(
                "WebViewDiag",
                "injectParentCenterDiagScript result=$result"
            )
        }
    }

    private fun originOf(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        val scheme = uri.scheme ?: return null
        val host = uri.host ?: return null
        val port = uri.port.takeIf { it >= 0 }?.let { ":$it" }.orEmpty()
        return "$scheme://$host$port"
    }

    /**
     * Without a diagnostics config the message is dropped, so the native-state logs in the client
     * cost nothing in normal runs.
     */
    private fun logNativeState(message: String) {
        val config = diagnosticsConfig ?: return
        Logger.error(
            "CommonLocalWebDiag",
            "native page=${config.pageName} type=${config.pageType} mode=${config.pageMode} $message"
        )
    }

    /**
     * The three substrings are matched case-sensitively anywhere, including the query, while the
     * suffix checks use the lowercased whole URL; so ".../api/a.js?v=1" ends in "=1" and still
     * counts as trackable.
     */
    private fun isTrackableUrl(url: String): Boolean {
        return (url.contains("tracker.example") ||
            url.contains("studyapi") ||
            url.contains("/api/")) &&
            !url.lowercase().endsWith(".js") &&
            !url.lowercase().endsWith(".css") &&
            !url.lowercase().endsWith(".png") &&
            !url.lowercase().endsWith(".jpg") &&
            !url.lowercase().endsWith(".jpeg") &&
            !url.lowercase().endsWith(".webp") &&
            !url.lowercase().endsWith(".svg") &&
            !url.lowercase().endsWith(".ttf") &&
            !url.lowercase().endsWith(".woff") &&
            !url.lowercase().endsWith(".woff2")
    }

    /**
     * Detaches before destroying, and skips destroy when the crash handler already did it; nothing
     * happens if initialize never ran.
     */
    override fun onCleared() {
        if (initialized) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            if (!rendererCrashed) {
                webView.destroy()
            }
        }
        super.onCleared()
    }
}
