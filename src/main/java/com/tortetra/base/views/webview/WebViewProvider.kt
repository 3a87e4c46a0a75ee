/*
 * Creates and configures the app's WebView instances and provides the load and reload helpers used
 * on them. createWebView applies fixed settings and installs a touch listener that decides whether
 * the parent view may intercept gestures. When debug logging is on, it also injects a network
 * diagnostic script, and it can attach a JsCallAndroid bridge, returning the view and bridge as a
 * pair. loadPage and reloadPage both go through configureCache before navigating, so the no-cache
 * mode is reapplied on every load. The object keeps no mutable state of its own.
 */
package com.tortetra.base.views.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.tortetra.common.util.Logger

/**
 * WebView 提供者
 * 负责创建和配置 WebView 实例
 */
@SuppressLint("StaticFieldLeak")
object WebViewProvider {
    /**
     * Origin allow-list for the diagnostic script: addDocumentStartJavaScript injects it only into
     * documents from this origin.
     */
    private const val PARENT_CENTER_ORIGIN = "https://dev.webapp.example"
    /**
     * Tag for the error logged when the device's WebView cannot inject document-start scripts.
     */
    private const val WEBVIEW_DIAG_TAG = "WebViewDiag"

    /**
     * 创建并配置 WebView
     * @param context 上下文
     * @param enableJsBridge 是否启用 JavaScript 桥接
     * @return WebView 实例及 JavaScript 桥接（未启用时为 null）
     */
    fun createWebView(context: Context, enableJsBridge: Boolean = true): Pair<WebView, JsCallAndroid?> {
        // A ConfigurableWebView is built so handleWebViewTouch can read its scrollEnabled flag on
        // every touch event.
        val webView = ConfigurableWebView(context).apply {
            // 基础设置
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                // Set here and again by configureCache before each load, so pages come from the
                // network rather than the HTTP cache.
                cacheMode = WebSettings.LOAD_NO_CACHE
                allowFileAccess = true
                saveFormData = false
                // 图片加载设置
                loadsImagesAutomatically = true
                allowFileAccessFromFileURLs = false
                useWideViewPort = true
                loadWithOverviewMode = true
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                // 安全相关设置
                allowUniversalAccessFromFileURLs = false
                pluginState = WebSettings.PluginState.ON
                // 允许播放媒体
                mediaPlaybackRequiresUserGesture = false
            }

            // 设置可聚焦
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
            isLongClickable = true

            // 监听触摸事件
            setOnTouchListener { view, event ->
                handleWebViewTouch(view, event)
            }

            // The diagnostic script is added only when debug logging is enabled. A document-start
            // script runs before any page script, so the fetch and XMLHttpRequest wrappers are in
            // place before the page sends its first request.
            if (Logger.isDebugEnabled()) {
                // addDocumentStartJavaScript may only be called when this feature is reported;
                // otherwise the gap is logged and pages load without diagnostics.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    WebViewCompat.addDocumentStartJavaScript(
                        this,
                        buildParentCenterDiagScript(),
                        setOf(PARENT_CENTER_ORIGIN)
                    )
                } else {
                    Logger.error(
                        WEBVIEW_DIAG_TAG,
                        "DOCUMENT_START_SCRIPT unsupported on current WebView"
                    )
                }
            }

            // 启用 WebView 调试
            WebView.setWebContentsDebuggingEnabled(Logger.isDebugEnabled())
        }

        // Page scripts see the bridge as a global object under this fixed name once the next page
        // has loaded.
        val jsBridge = if (enableJsBridge) {
            JsCallAndroid(webView).also { bridge ->
                webView.addJavascriptInterface(bridge, "shengMaJsBridge")
            }
        } else {
            null
        }

        return Pair(webView, jsBridge)
    }

    /**
     * 加载 H5 页面
     * @param webView WebView 实例
     * @param url 页面 URL
     */
    fun loadPage(webView: WebView, url: String) {
        // Reapplies the no-cache mode before navigating, since the public settings object can be
        // changed between loads.
        configureCache(webView)
        webView.loadUrl(url)
    }

    /**
     * Returns a self-invoking script that logs to the page console every fetch and XMLHttpRequest
     * whose URL contains a fixed API path, and does nothing on pages whose URL lacks a fixed
     * personal-center path. Flags on window keep a second run from wrapping fetch or
     * XMLHttpRequest twice. The wrappers call the original functions and return their results
     * unchanged, and fetch bodies are read from a clone so the page can still consume the
     * response. Logged bodies over 600 characters are cut, so a 1,000-character response logs its
     * first 600 plus a truncation marker.
     */
    fun buildParentCenterDiagScript(): String {
        return """
            (function () {
              if (window.__smParentCenterDiagInstalled) return;
              window.__smParentCenterDiagInstalled = true;
              if (location.href.indexOf('/studyh5/personal-center') < 0) return;
              var targetPath = '/studyapi/api/app/v2/reports/parent';
              function isTargetUrl(url) {
                return !!url && String(url).indexOf(targetPath) >= 0;
              }
              function preview(value) {
                if (value == null) return 'null';
                var text = String(value);
                return text.length > 600 ? text.slice(0, 600) + '...(truncated)' : text;
              }
              if (window.fetch && !window.__smParentCenterFetchWrapped) {
                window.__smParentCenterFetchWrapped = true;
                var rawFetch = window.fetch;
                window.fetch = function () {
                  var input = arguments[0];
                  var init = arguments[1];
                  var url = typeof input === 'string' ? input : (input && input.url);
                  if (!isTargetUrl(url)) {
                    return rawFetch.apply(this, arguments);
                  }
                  console.log('[ParentCenterDiag][fetch:req]', url, init && init.method ? init.method : 'GET', preview(init && init.body));
                  return rawFetch.apply(this, arguments).then(function (response) {
                    try {
                      response.clone().text().then(function (text) {
                        console.log('[ParentCenterDiag][fetch:resp]', response.status, response.url, preview(text));
                      }).catch(function (err) {
                        console.log('[ParentCenterDiag][fetch:resp:readError]', String(err));
                      });
                    } catch (err) {
                      console.log('[ParentCenterDiag][fetch:resp:cloneError]', String(err));
                    }
                    return response;
                  }).catch(function (err) {
                    console.log('[ParentCenterDiag][fetch:error]', url, String(err));
                    throw err;
                  });
                };
              }
              if (window.XMLHttpRequest && !window.__smParentCenterXhrWrapped) {
                window.__smParentCenterXhrWrapped = true;
                var rawOpen = XMLHttpRequest.prototype.open;
                var rawSend = XMLHttpRequest.prototype.send;
                XMLHttpRequest.prototype.open = function (method, url) {
                  this.__smDiagMethod = method;
                  this.__smDiagUrl = url;
                  return rawOpen.apply(this, arguments);
                };
                XMLHttpRequest.prototype.send = function (body) {
                  if (isTargetUrl(this.__smDiagUrl)) {
                    console.log('[ParentCenterDiag][xhr:req]', this.__smDiagMethod, this.__smDiagUrl, preview(body));
                    this.addEventListener('loadend', function () {
                      var responseText = '';
                      try {
                        responseText = typeof this.responseText === 'string' ? this.responseText : '';
                      } catch (err) {
                        responseText = '[responseText unavailable] ' + String(err);
                      }
                      console.log('[ParentCenterDiag][xhr:resp]', this.status, this.responseURL, preview(responseText));
                    });
                    this.addEventListener('error', function () {
                      console.log('[ParentCenterDiag][xhr:error]', this.__smDiagMethod, this.__smDiagUrl);
                    });
                    this.addEventListener('abort', function () {
                      console.log('[ParentCenterDiag][xhr:abort]', this.__smDiagMethod, this.__smDiagUrl);
                    });
                  }
                  return rawSend.apply(this, arguments);
                };
              }
              console.log('[ParentCenterDiag][install]', location.href, document.readyState);
            })();
        """.trimIndent()
    }

    /**
     * Only resets the cache mode. It is shared by loadPage and reloadPage so both navigations
     * bypass the cache.
     */
    fun configureCache(webView: WebView) {
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    /**
     * 处理 WebView 触摸事件
     * @param view 触摸的视图
     * @param event 触摸事件
     * @return 是否消费事件
     */
    private fun handleWebViewTouch(view: View, event: MotionEvent): Boolean {
        // Views that aren't a ConfigurableWebView are treated as scroll-enabled, so the parent is
        // kept from intercepting.
        val configurableView = view as? ConfigurableWebView
        val scrollEnabled = configurableView?.scrollEnabled ?: true

        // scrollEnabled is read anew for each event, so a change made mid-gesture takes effect on
        // the next MOVE. When it's false the parent may intercept and take over the drag. UP and
        // CANCEL always clear the request, so the next gesture starts with normal interception.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // 按下时，只有在允许滚动时才禁止父视图拦截
                view.parent?.requestDisallowInterceptTouchEvent(scrollEnabled)
            }
            MotionEvent.ACTION_MOVE -> {
                // 移动时，只有在允许滚动时才阻止父视图拦截
                view.parent?.requestDisallowInterceptTouchEvent(scrollEnabled)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // 抬起或取消时，恢复父视图拦截
                view.parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        // 返回 false，让 WebView 自己处理事件（不消费）
        return false
    }
    
    /**
     * 重新加载页面
     * @param webView WebView 实例
     */
    fun reloadPage(webView: WebView) {
        // reload() repeats the current URL, and configureCache runs first so the reload also
        // bypasses the cache.
        configureCache(webView)
        webView.reload()
    }
}
