/*
 * Collects diagnostics for pages shown in an Android WebView from two sides. On the native side,
 * logEnvironment writes the device build, the installed WebView provider, the current WebSettings
 * values and androidx document-start-script support through Logger at error level under TAG. On
 * the page side, buildDiagnosticScript returns a self-invoking JavaScript program that hooks
 * errors, network calls, history changes and added resource elements, and reports each finding
 * with console.log behind a bracketed copy of the tag. escapeJsString connects the two by turning
 * the caller's entry label into a quoted literal that can be spliced into that script. The object
 * keeps no state: each call reads only its arguments and the environment at that moment.
 */
package com.tortetra.base.views.webview

import android.content.Context
import android.os.Build
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.tortetra.common.util.Logger

/**
 * Stateless singleton with no fields besides the tag constant; nothing here keeps a reference to
 * the Context or WebView it is given, so its methods can be called repeatedly and in any order.
 */
object WebViewCompatibilityDiagnostics {
    /**
     * Logcat tag for the native lines. The script hard-codes the same word in square brackets as
     * its console prefix rather than reading this constant, so changing the value here leaves the
     * page-side prefix as it was.
     */
    const val TAG = "CommonLocalWebDiag"

    /**
     * Writes three separate log lines in a fixed order: page identity with device and provider,
     * then the WebSettings, then androidx feature support. The page arguments are only
     * interpolated, never checked, so a null url prints as the text null. Settings are read at
     * call time, so calling this after the WebView is configured records the values the page loads
     * with; called earlier, it shows whatever had been set by then.
     */
    fun logEnvironment(
        context: Context,
        webView: WebView,
        pageName: String,
        pageType: String,
        pageMode: String,
        url: String?
    ) {
        // getCurrentWebViewPackage can return null or throw depending on device and API level;
        // runCatching folds a throw into null, so the env line still prints, with the webView
        // field reading null/null/null in that case.
        val webViewInfo = runCatching { WebViewCompat.getCurrentWebViewPackage(context) }.getOrNull()
        // One WebSettings reference, reused for every field read in the settings line below.
        val settings = webView.settings

        // The suppression applies to this first call only and covers reading versionCode from the
        // PackageInfo, which the platform marks deprecated in favour of a long version code.
        @Suppress("DEPRECATION")
        Logger.error(
            TAG,
            "env page=$pageName type=$pageType mode=$pageMode url=$url " +
                "sdk=${Build.VERSION.SDK_INT} release=${Build.VERSION.RELEASE} " +
                "brand=${Build.BRAND} manufacturer=${Build.MANUFACTURER} model=${Build.MODEL} " +
                "webView=${webViewInfo?.packageName}/${webViewInfo?.versionName}/${webViewInfo?.versionCode}"
        )

        // Numeric fields are logged raw: cacheMode and mixedContentMode appear as the integer
        // constants defined in WebSettings, not their names, so read them against those constants.
        // ua is the full user-agent string, which usually makes this the longest of the three
        // lines.
        Logger.error(
            TAG,
            "settings js=${settings.javaScriptEnabled} domStorage=${settings.domStorageEnabled} " +
                "database=${settings.databaseEnabled} cacheMode=${settings.cacheMode} " +
                "allowFile=${settings.allowFileAccess} fileFromFile=${settings.allowFileAccessFromFileURLs} " +
                "universalFromFile=${settings.allowUniversalAccessFromFileURLs} " +
                "mixedContent=${settings.mixedContentMode} wideViewport=${settings.useWideViewPort} " +
                "overview=${settings.loadWithOverviewMode} images=${settings.loadsImagesAutomatically} " +
                "mediaGesture=${settings.mediaPlaybackRequiresUserGesture} ua=${settings.userAgentString}"
        )

        // Reports whether the installed provider supports registering a script that runs before
        // any page script; the line prints true or false and nothing in this method acts on the
        // answer.
        Logger.error(
            TAG,
            "androidxWebkit documentStartScript=${WebViewFeature.isFeatureSupported(
                WebViewFeature.DOCUMENT_START_SCRIPT
            )}"
        )
    }

    /**
     * Returns a self-invoking script; a window flag makes its hooks install once per page, while
     * the closing snapshot and support report run on every evaluation with entryPoint as their
     * reason. The hooks wrap rather than replace: window.onerror chains to any earlier handler,
     * and XMLHttpRequest open and send, fetch, and history pushState and replaceState log first,
     * then call the saved originals and return their results. A fetch rejection is logged and
     * rethrown so page code still sees it, and separate flags on the XHR prototype, fetch and
     * history stop double wrapping.
     */
    fun buildDiagnosticScript(entryPoint: String): String {
        // The entry label is spliced in as code, not data, so it is escaped into a double-quoted
        // literal first; for example the label main "v2" becomes the literal "main \"v2\"", and
        // diagEntry then holds the original text main "v2".
        val stableEntry = escapeJsString(entryPoint)
        // Only the escaped entry is interpolated; trimIndent strips the shared indent. In the
        // script, stringify prefers an error's stack, then JSON for objects, and clip caps text at
        // 900 characters, so a 1,000 character request body logs its first 900 plus
        // ...(truncated). safe and countTag turn a throwing read into a fallback, -1 for tag
        // counts. supportsSyntax compiles a snippet with new Function without calling it. The
        // error listener uses capture because failed element loads do not bubble, and the
        // MutationObserver logs at most 80 added SCRIPT, LINK, IMG or IFRAME nodes per page.
        return """
            (function () {
              var diagEntry = $stableEntry;
              var prefix = '[CommonLocalWebDiag]';
              function stringify(value) {
                try {
                  if (value === null) return 'null';
                  if (typeof value === 'undefined') return 'undefined';
                  if (value && value.stack) return String(value.stack);
                  if (typeof value === 'object') return JSON.stringify(value);
                  return String(value);
                } catch (err) {
                  return '[unprintable:' + String(err) + ']';
                }
              }
              function clip(value) {
                var text = stringify(value);
                return text.length > 900 ? text.slice(0, 900) + '...(truncated)' : text;
              }
              function log(type, message) {
                try {
                  console.log(prefix + '[' + type + '] ' + clip(message));
                } catch (err) {
                }
              }
              function safe(fn, fallback) {
                try {
                  return fn();
                } catch (err) {
                  return fallback;
                }
              }
              function supportsSyntax(code) {
                try {
                  new Function(code);
                  return true;
                } catch (err) {
                  return false;
                }
              }
              function countTag(name) {
                return safe(function () { return document.getElementsByTagName(name).length; }, -1);
              }
              function targetUrl(target) {
                return safe(function () {
                  return target.src || target.href || target.currentSrc || target.data || '';
                }, '');
              }
              function targetDescription(target) {
                return safe(function () {
                  if (!target || !target.tagName) return String(target);
                  return target.tagName +
                    ' id=' + (target.id || '') +
                    ' class=' + (target.className || '') +
                    ' type=' + (target.type || '') +
                    ' rel=' + (target.rel || '') +
                    ' url=' + targetUrl(target);
                }, '[target unavailable]');
              }
              function snapshot(reason) {
                log('snapshot', {
                  reason: reason,
                  href: safe(function () { return location.href; }, ''),
                  readyState: safe(function () { return document.readyState; }, ''),
                  title: safe(function () { return document.title; }, ''),
                  ua: safe(function () { return navigator.userAgent; }, ''),
                  viewport: safe(function () {
                    return window.innerWidth + 'x' + window.innerHeight +
                      ',dpr=' + (window.devicePixelRatio || 1);
                  }, ''),
                  doc: safe(function () {
                    return document.documentElement.clientWidth + 'x' +
                      document.documentElement.clientHeight;
                  }, ''),
                  body: safe(function () {
                    return document.body ? document.body.clientWidth + 'x' + document.body.clientHeight : 'no-body';
                  }, ''),
                  tags: {
                    script: countTag('script'),
                    link: countTag('link'),
                    style: countTag('style'),
                    img: countTag('img'),
                    iframe: countTag('iframe'),
                    canvas: countTag('canvas'),
                    video: countTag('video'),
                    audio: countTag('audio')
                  }
                });
              }
              function logSupport(reason) {
                var missing = [];
                var supported = [];
                function check(name, test) {
                  var ok = false;
                  try {
                    ok = !!test();
                  } catch (err) {
                    ok = false;
                  }
                  (ok ? supported : missing).push(name);
                }
                check('Promise', function () { return !!window.Promise; });
                check('Promise.finally', function () { return !!window.Promise && !!Promise.prototype.finally; });
                check('fetch', function () { return !!window.fetch; });
                check('XMLHttpRequest', function () { return !!window.XMLHttpRequest; });
                check('URL', function () { return !!window.URL; });
                check('URLSearchParams', function () { return !!window.URLSearchParams; });
                check('AbortController', function () { return !!window.AbortController; });
                check('Map', function () { return !!window.Map; });
                check('Set', function () { return !!window.Set; });
                check('WeakMap', function () { return !!window.WeakMap; });
                check('Symbol', function () { return !!window.Symbol; });
                check('Object.assign', function () { return !!Object.assign; });
                check('Object.entries', function () { return !!Object.entries; });
                check('Array.from', function () { return !!Array.from; });
                check('Array.includes', function () { return !!Array.prototype.includes; });
                check('String.includes', function () { return !!String.prototype.includes; });
                check('String.startsWith', function () { return !!String.prototype.startsWith; });
                check('String.endsWith', function () { return !!String.prototype.endsWith; });
                check('Element.closest', function () { return !!window.Element && !!Element.prototype.closest; });
                check('Element.classList', function () { return !!document.documentElement.classList; });
                check('NodeList.forEach', function () { return !!window.NodeList && !!NodeList.prototype.forEach; });
                check('CustomEvent', function () { return !!window.CustomEvent; });
                check('MutationObserver', function () { return !!window.MutationObserver; });
                check('IntersectionObserver', function () { return !!window.IntersectionObserver; });
                check('ResizeObserver', function () { return !!window.ResizeObserver; });
                check('requestAnimationFrame', function () { return !!window.requestAnimationFrame; });
                check('requestIdleCallback', function () { return !!window.requestIdleCallback; });
                check('localStorage', function () { return !!window.localStorage; });
                check('sessionStorage', function () { return !!window.sessionStorage; });
                check('indexedDB', function () { return !!window.indexedDB; });
                check('FormData', function () { return !!window.FormData; });
                check('Blob', function () { return !!window.Blob; });
                check('FileReader', function () { return !!window.FileReader; });
                check('atob/btoa', function () { return !!window.atob && !!window.btoa; });
                check('Intl', function () { return !!window.Intl; });
                check('WebSocket', function () { return !!window.WebSocket; });
                check('WebAssembly', function () { return !!window.WebAssembly; });
                check('TextEncoder', function () { return !!window.TextEncoder; });
                check('TextDecoder', function () { return !!window.TextDecoder; });
                check('crypto.subtle', function () { return !!window.crypto && !!crypto.subtle; });
                check('Canvas2D', function () {
                  var canvas = document.createElement('canvas');
                  return !!canvas.getContext && !!canvas.getContext('2d');
                });
                check('CSS.supports', function () { return !!window.CSS && !!CSS.supports; });
                check('CSS.flex', function () { return !!window.CSS && !!CSS.supports && CSS.supports('display', 'flex'); });
                check('CSS.grid', function () { return !!window.CSS && !!CSS.supports && CSS.supports('display', 'grid'); });
                check('CSS.var', function () { return !!window.CSS && !!CSS.supports && CSS.supports('color', 'var(--sm-diag)'); });
                check('syntax.arrow', function () { return supportsSyntax('return (() => 1)();'); });
                check('syntax.class', function () { return supportsSyntax('class A {}; return A;'); });
                check('syntax.letConst', function () { return supportsSyntax('let a = 1; const b = 2; return a + b;'); });
                check('syntax.asyncAwait', function () { return supportsSyntax('return (async function(){ return 1; })();'); });
                check('syntax.objectSpread', function () { return supportsSyntax('var a = {x:1}; var b = {...a}; return b.x;'); });
                check('syntax.optionalChaining', function () { return supportsSyntax('var a = {}; return a?.x;'); });
                check('syntax.nullishCoalescing', function () { return supportsSyntax('var a = null; return a ?? 1;'); });
                log('api-missing', 'reason=' + reason + ' missing=' + (missing.length ? missing.join(',') : 'none'));
                log('api-supported', 'reason=' + reason + ' count=' + supported.length + ' values=' + supported.join(','));
              }
              if (!window.__smCommonLocalWebDiagInstalled) {
                window.__smCommonLocalWebDiagInstalled = true;
                var rawWindowOnError = window.onerror;
                window.onerror = function (message, source, line, column, error) {
                  log('js-error', {
                    message: message,
                    source: source,
                    line: line,
                    column: column,
                    error: stringify(error)
                  });
                  if (typeof rawWindowOnError === 'function') {
                    return rawWindowOnError.apply(this, arguments);
                  }
                  return false;
                };
                if (window.addEventListener) {
                  window.addEventListener('error', function (event) {
                    var target = event.target || event.srcElement;
                    if (target && target !== window && target !== document) {
                      log('resource-error', targetDescription(target));
                    } else {
                      log('error-event', {
                        message: event.message,
                        filename: event.filename,
                        line: event.lineno,
                        column: event.colno,
                        error: stringify(event.error)
                      });
                    }
                  }, true);
                  window.addEventListener('unhandledrejection', function (event) {
                    log('promise-rejection', stringify(event.reason));
                  });
                  window.addEventListener('load', function () { snapshot('window-load'); });
                  window.addEventListener('pageshow', function () { snapshot('pageshow'); });
                }
                if (document.addEventListener) {
                  document.addEventListener('readystatechange', function () {
                    snapshot('readystatechange:' + document.readyState);
                  });
                  document.addEventListener('DOMContentLoaded', function () {
                    snapshot('dom-content-loaded');
                    logSupport('dom-content-loaded');
                  });
                }
                if (window.XMLHttpRequest && XMLHttpRequest.prototype && !XMLHttpRequest.prototype.__smCommonLocalWebDiagWrapped) {
                  XMLHttpRequest.prototype.__smCommonLocalWebDiagWrapped = true;
                  var rawOpen = XMLHttpRequest.prototype.open;
                  var rawSend = XMLHttpRequest.prototype.send;
                  XMLHttpRequest.prototype.open = function (method, url) {
                    this.__smDiagMethod = method;
                    this.__smDiagUrl = url;
                    return rawOpen.apply(this, arguments);
                  };
                  XMLHttpRequest.prototype.send = function (body) {
                    var xhr = this;
                    log('xhr-req', (xhr.__smDiagMethod || 'GET') + ' ' + (xhr.__smDiagUrl || '') + ' body=' + clip(body || ''));
                    if (xhr.addEventListener) {
                      xhr.addEventListener('loadend', function () {
                        log('xhr-resp', {
                          method: xhr.__smDiagMethod,
                          url: xhr.__smDiagUrl,
                          status: safe(function () { return xhr.status; }, -1),
                          responseURL: safe(function () { return xhr.responseURL; }, '')
                        });
                      });
                      xhr.addEventListener('error', function () {
                        log('xhr-error', (xhr.__smDiagMethod || '') + ' ' + (xhr.__smDiagUrl || ''));
                      });
                      xhr.addEventListener('abort', function () {
                        log('xhr-abort', (xhr.__smDiagMethod || '') + ' ' + (xhr.__smDiagUrl || ''));
                      });
                      xhr.addEventListener('timeout', function () {
                        log('xhr-timeout', (xhr.__smDiagMethod || '') + ' ' + (xhr.__smDiagUrl || ''));
                      });
                    }
                    return rawSend.apply(this, arguments);
                  };
                }
                if (window.fetch && !window.__smCommonLocalWebFetchWrapped) {
                  window.__smCommonLocalWebFetchWrapped = true;
                  var rawFetch = window.fetch;
                  window.fetch = function () {
                    var input = arguments[0];
                    var init = arguments[1] || {};
                    var url = typeof input === 'string' ? input : (input && input.url);
                    var method = init.method || (input && input.method) || 'GET';
                    log('fetch-req', method + ' ' + url + ' body=' + clip(init.body || ''));
                    return rawFetch.apply(this, arguments).then(function (response) {
                      log('fetch-resp', {
                        method: method,
                        url: url,
                        status: response.status,
                        responseUrl: response.url
                      });
                      return response;
                    }, function (err) {
                      log('fetch-error', method + ' ' + url + ' ' + stringify(err));
                      throw err;
                    });
                  };
                }
                if (window.history && !window.history.__smCommonLocalWebDiagWrapped) {
                  window.history.__smCommonLocalWebDiagWrapped = true;
                  var rawPushState = history.pushState;
                  var rawReplaceState = history.replaceState;
                  if (rawPushState) {
                    history.pushState = function (state, title, url) {
                      log('history-pushState', url || '');
                      return rawPushState.apply(this, arguments);
                    };
                  }
                  if (rawReplaceState) {
                    history.replaceState = function (state, title, url) {
                      log('history-replaceState', url || '');
                      return rawReplaceState.apply(this, arguments);
                    };
                  }
                }
                if (window.MutationObserver && document.documentElement) {
                  var dynamicResourceLogs = 0;
                  try {
                    new MutationObserver(function (mutations) {
                      for (var i = 0; i < mutations.length; i++) {
                        var nodes = mutations[i].addedNodes || [];
                        for (var j = 0; j < nodes.length; j++) {
                          var node = nodes[j];
                          if (!node || !node.tagName) continue;
                          var tag = String(node.tagName).toUpperCase();
                          if ((tag === 'SCRIPT' || tag === 'LINK' || tag === 'IMG' || tag === 'IFRAME') && dynamicResourceLogs < 80) {
                            dynamicResourceLogs++;
                            log('dynamic-resource', targetDescription(node));
                          }
                        }
                      }
                    }).observe(document.documentElement, { childList: true, subtree: true });
                  } catch (err) {
                    log('mutation-observer-error', stringify(err));
                  }
                }
                log('install', 'entry=' + diagEntry + ' href=' + safe(function () { return location.href; }, ''));
              }
              snapshot(diagEntry);
              logSupport(diagEntry);
            })();
        """.trimIndent()
    }

    // Wraps the value in double quotes as a JavaScript string literal.
    fun escapeJsString(value: String): String {
        // Capacity is the input length plus the two quotes; each escape adds one extra character,
        // so the builder grows past this only when the value holds characters that need escaping.
        return buildString(value.length + 2) {
            // Opening quote, so the returned text is a complete string literal that can be placed
            // wherever a JavaScript expression is expected.
            append('"')
            // Only backslash, double quote, newline, carriage return and tab are rewritten; every
            // other character is copied unchanged. For example, the text C:\tmp (a backslash
            // followed by t) becomes "C:\\tmp", while a real tab character becomes the two
            // characters \t inside the quotes.
            value.forEach { char ->
                when (char) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> append(char)
                }
            }
            // Closing quote, matching the opening one, ends the literal.
            append('"')
        }
    }
}
