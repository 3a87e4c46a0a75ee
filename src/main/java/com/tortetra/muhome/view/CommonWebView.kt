/*
 * Renders a full-size Compose WebView driven by a WebViewState that the caller owns, with a view
 * client that logs page start and finish. The view and chrome clients are wrapped in remember, so
 * recomposition reuses the same instances instead of handing the WebView new ones. For each
 * created WebView, onCreated runs configureWebView, which turns on JavaScript and DOM storage,
 * disables caching and registers a JsCallAndroid bridge under a fixed JavaScript name. The Boolean
 * parameter named modifier sets captureBackPresses and does not affect layout.
 */
package com.tortetra.muhome.view

import android.graphics.Bitmap
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.google.accompanist.web.AccompanistWebChromeClient
import com.google.accompanist.web.AccompanistWebViewClient
import com.google.accompanist.web.WebView
import com.google.accompanist.web.WebViewState
import com.tortetra.base.views.webview.JsCallAndroid
import com.tortetra.common.util.Logger

@Composable
fun CommonWebView(state: WebViewState, modifier: Boolean = false) {
    WebView(
        state = state,
        modifier = Modifier.fillMaxSize(),
        captureBackPresses = modifier,
        client =
            remember {
                object : AccompanistWebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        super.onPageFinished(view, url)
                        // On page finish the logged pair compares the view's pixel height with
                        // contentHeight, which WebView reports in CSS pixels, so the two differ on
                        // dense screens.
                        val h = view.height
                        val ch = view.contentHeight
                        Logger.error("------", "----------hhhhhhhhhhh::::::$h----cH::$ch")
                    }

                    override fun onPageStarted(
                        view: WebView,
                        url: String?,
                        favicon: Bitmap?,
                    ) {
                        super.onPageStarted(view, url, favicon)
                        Logger.error("------", "----------hhhhhhhhhhh::::::111111111111")
                    }
                }
            },
        chromeClient =
            remember {
                // The empty subclass keeps the base accompanist behaviour, which feeds progress
                // and title updates into the WebViewState.
                object : AccompanistWebChromeClient() {
                }
            },
        onCreated = { view ->
            configureWebView(view)
        }
    )
}

// WebView 配置
private fun configureWebView(view: WebView) {
    // The call is static, so the Logger debug flag toggles DevTools debugging for every WebView in
    // the process, not just this one.
    WebView.setWebContentsDebuggingEnabled(Logger.isDebugEnabled())  // 启用断点
    with(view.settings) {
        javaScriptEnabled = true
        loadWithOverviewMode = true
        useWideViewPort = true
        displayZoomControls = false
        setSupportZoom(true)
        builtInZoomControls = true
        // Pages loaded from file URLs may not read other files or cross-origin content through
        // JavaScript.
        allowFileAccessFromFileURLs = false
        allowUniversalAccessFromFileURLs = false
        defaultTextEncodingName = "utf-8"
        // With LOAD_NO_CACHE, every load goes to the network instead of reusing the HTTP cache.
        cacheMode = WebSettings.LOAD_NO_CACHE
        domStorageEnabled = true
    }
    // 绑定js方法
    view.addJavascriptInterface(
        JsCallAndroid(view),
        "shengMaJsBridge"
    )
}
