/*
 * Hosts a stroke or radical practice H5 page inside the shared WebView and covers it with a
 * loading or failure overlay until the page has drawn. The DisposableEffect recreates the WebView
 * and loads loadUrl together with a handler. When the page asks for data, the handler injects
 * onReceivePageParams and then starts checkRender, which polls the DOM until it reaches READY or
 * fails. Each Retry bumps attempt, which changes loadUrl and the handler and restarts the effect.
 * Every callback passes isCurrentLoad first, so events from an older attempt or session are
 * dropped.
 */
package com.drarevik.pratices.ui.practice.chinese.views

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.base.views.common.PageLoadingView
import com.tortetra.base.views.webview.FinalWebView
import com.tortetra.base.views.webview.ICustomJsActions
import com.tortetra.base.views.webview.WebViewViewModel
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.util.Logger
import com.tortetra.ui.widget.safeNavigationBarsPadding
import kotlinx.coroutines.delay

/**
 * Timeout for the page to start the render check, applied only while LOADING and before
 * renderPolling begins.
 */
private const val PAGE_READY_TIMEOUT_MS = 8_000L
private const val RENDER_RETRY_DELAY_MS = 100L
/**
 * Polling covers renderAttempt 0 through 80, which is 81 evaluations with 80 delays of 100 ms, so
 * about 8 s.
 */
private const val MAX_RENDER_ATTEMPTS = 80
/**
 * Returns true only when the container has width, the canvas has a size, and an svg path exists
 * inside the container.
 */
private const val RENDER_CHECK_SCRIPT = """(function() {
    var container = document.getElementById('char-container');
    var canvas = document.getElementById('drawing-canvas');
    var path = container && container.querySelector('svg path');
    var canvasReady = canvas && (canvas.width > 0 || canvas.clientWidth > 0);
    return !!(container && container.clientWidth > 0 && canvasReady && path);
})();"""

/**
 * 44x 节点部件/典型笔顺题的 H5 展示组件。
 *
 * 结果判断和完成动作由调用方通过 [resultChecker]、[completeCondition]、[onNext] 注入。
 *
 * @param modifier 组件修饰符。
 * @param webViewViewModel 承载页面的 [WebViewViewModel]。
 * @param question 当前题目。
 * @param questionSession 当前题目会话，切题时变化以重建页面状态。
 * @param initialReady 页面是否可能已经准备好；已加载时短路加载转圈。
 * @param onReadyChanged 页面就绪状态变化时回调；每次开始加载时会先通知一次当前状态。
 * @param resultChecker 当前动作的最终答题结果判断。
 * @param completeCondition 当前动作是否已满足完成条件。
 * @param onNext 完成时执行的动作，内部无动作类型判断。
 */
@Composable
fun CnStrokeRadicalView44x(
    modifier: Modifier = Modifier,
    webViewViewModel: WebViewViewModel,
    question: QuestionBean,
    questionSession: String,
    initialReady: Boolean = false,
    onReadyChanged: (Boolean) -> Unit = {},
    resultChecker: (String) -> Boolean = { false },
    completeCondition: () -> Boolean = { false },
    onNext: () -> Unit
) {
    val context = LocalContext.current
    val baseUrl = buildStrokeRadicalUrl(question)
    // Resets to 0 on a new questionSession, and each Retry adds one.
    var attempt by remember(questionSession) { mutableIntStateOf(0) }
    var loadState by remember(questionSession) {
        mutableStateOf(
            if (initialReady) StrokeRadicalLoadState.READY else StrokeRadicalLoadState.LOADING
        )
    }
    // Becomes true once checkRender starts, so the page-ready timeout effect stops waiting. The
    // DisposableEffect resets it on each load.
    var renderPolling by remember(questionSession) { mutableStateOf(false) }
    // Session "a b" at attempt 1 gives "…&session=a%20b&attempt=1". Each attempt therefore has its
    // own URL, and isLoadedUrl can tell stale loads apart.
    val loadUrl = remember(attempt, questionSession, baseUrl) {
        "$baseUrl&session=${Uri.encode(questionSession)}&attempt=$attempt"
    }
    // These updated states let the remembered handler and the postDelayed retries read the latest
    // attempt and callbacks without being rebuilt.
    val currentAttempt by rememberUpdatedState(attempt)
    val currentOnReadyChanged by rememberUpdatedState(onReadyChanged)
    val currentResultChecker by rememberUpdatedState(resultChecker)
    val currentCompleteCondition by rememberUpdatedState(completeCondition)
    val currentOnNext by rememberUpdatedState(onNext)
    // Reading intValue here makes a reload request recompose this view, and the value keys both
    // effects.
    val reloadKey = webViewViewModel.reloadKey.intValue

    /**
     * 给定 attempt 是否仍是当前 attempt，且 [url] 是 WebView 当前加载的页面。
     */
    fun isCurrentLoad(attemptValue: Int, url: String): Boolean =
        attemptValue == currentAttempt && webViewViewModel.isLoadedUrl(url)

    /**
     * 页面加载失败后记录日志、切换到失败态并通知外层未就绪。
     */
    fun reportLoadFailure(reason: String) {
        // Compares against this composition's attempt and loadUrl, so a failure reported by an
        // outdated load changes nothing.
        if (!isCurrentLoad(currentAttempt, loadUrl)) return
        Logger.error(
            "StrokeRadicalPractice",
            "load failed qid=${question.qid} session=$questionSession attempt=$attempt reason=$reason"
        )
        loadState = StrokeRadicalLoadState.FAILED
        currentOnReadyChanged(false)
    }

    /**
     * 请求 WebView 页面检查字符、canvas 和笔画节点是否已渲染。
     *
     * 未就绪时每隔 [RENDER_RETRY_DELAY_MS] 重试，超过 [MAX_RENDER_ATTEMPTS] 次视为失败。
     */
    fun checkRender(attemptValue: Int, url: String, renderAttempt: Int = 0) {
        if (!isCurrentLoad(attemptValue, url)) return
        // Only the first check flips renderPolling. That restarts the timeout effect, which then
        // returns early and cancels its pending delay.
        if (renderAttempt == 0) renderPolling = true
        try {
            // evaluateJavascript hands back the script result as a JSON string, so boolean true
            // arrives as "true".
            webViewViewModel.webView.evaluateJavascript(RENDER_CHECK_SCRIPT) { result ->
                if (!isCurrentLoad(attemptValue, url)) return@evaluateJavascript
                if (result == "true") {
                    loadState = StrokeRadicalLoadState.READY
                    currentOnReadyChanged(true)
                    Logger.error(
                        "StrokeRadicalPractice",
                        "ready qid=${question.qid} session=$questionSession attempt=$attemptValue"
                    )
                    return@evaluateJavascript
                }

                // Runs when the last allowed check is still false, for example renderAttempt 80,
                // and marks the load as failed.
                if (renderAttempt >= MAX_RENDER_ATTEMPTS) {
                    reportLoadFailure("render timeout")
                } else {
                    // Each retry re-enters checkRender, which repeats the isCurrentLoad guard
                    // before evaluating again.
                    webViewViewModel.webView.postDelayed({
                        checkRender(attemptValue, url, renderAttempt + 1)
                    }, RENDER_RETRY_DELAY_MS)
                }
            }
        } catch (e: Exception) {
            // Catches only errors thrown while issuing the call. The callback runs later, outside
            // this try.
            reportLoadFailure("render check exception=${e.message}")
        }
    }

    // Rebuilt for each attempt and URL. handlerAttempt freezes the attempt the handler was made
    // for, so after a Retry the old handler fails isCurrentLoad.
    val handler = remember(webViewViewModel, questionSession, attempt, loadUrl) {
        val handlerAttempt = attempt
        object : ICustomJsActions {
            /**
             * 响应 H5 的数据请求，注入 onReceivePageParams 后进入渲染检查。
             */
            override fun strokeRadicalPracticeGetData(data: String) {
                if (!isCurrentLoad(handlerAttempt, loadUrl)) {
                    Logger.error(
                        "StrokeRadicalPractice",
                        "ignore stale data qid=${question.qid} session=$questionSession attempt=$handlerAttempt data=$data"
                    )
                    return
                }
                // Accepts either the bare name or a JSON object whose callbackFunctionName is
                // onReceivePageParams.
                if (!isPageParamsMessage(data)) {
                    Logger.error(
                        "StrokeRadicalPractice",
                        "ignore invalid data request qid=${question.qid} data=$data"
                    )
                    return
                }

                val character = question.character
                // Serialises a one-element list, so the page gets a JSON array. strokeIndex falls
                // back to -1 without a focusIndex, and writerData is JSON-encoded again into the
                // charData string field.
                val paramJson = Gson().toJson(
                    listOf(
                        CnStrokeRadicalPracticeQuestion(
                            char = character?.text.orEmpty(),
                            title = question.content,
                            pinyin = character?.pinyin,
                            jiegou = character?.structure,
                            bihua = character?.strokeCount,
                            type = when (question.ptype) {
                                // Only these two ptype values set a type, and any other question
                                // sends an empty string.
                                QuestionType.CN_WRITE_SEQUENCE_CERTAIN_141.value -> "stroke"
                                QuestionType.CN_WRITE_SEQUENCE_RADICAL_142.value -> "radical"
                                else -> ""
                            },
                            strokeIndex = character?.focusIndex ?: -1,
                            bushou = character?.radical,
                            shiyi = character?.meaning,
                            bishun = character?.strokeSequence,
                            charData = Gson().toJson(character?.writerData ?: "")
                        )
                    )
                )
                // A JSON array is a valid JavaScript literal, so it can be passed straight into
                // the call.
                val responseScript = "onReceivePageParams($paramJson);"
                Logger.error(
                    "StrokeRadicalPractice",
                    "provide data qid=${question.qid} session=$questionSession attempt=$handlerAttempt"
                )
                // Polling starts only after the injection script has run, so the check sees a page
                // that already has its data.
                webViewViewModel.webView.evaluateJavascript(responseScript) {
                    if (isCurrentLoad(handlerAttempt, loadUrl)) {
                        checkRender(handlerAttempt, loadUrl)
                    }
                }
            }

            /**
             * 接收答题结果，字符与题目一致且通过结果判断时进入下一步。
             */
            override fun reportQuestionResult(data: String) {
                if (!isCurrentLoad(handlerAttempt, loadUrl)) return
                // The result is matched against question.target. A missing, unparsable or
                // different char is ignored.
                val eventChar = extractChar(data)
                if (eventChar == null || eventChar != question.target) {
                    Logger.error(
                        "StrokeRadicalPractice",
                        "ignore mismatched result qid=${question.qid} data=$data"
                    )
                    return
                }
                // The checker receives the raw JSON, and only a true result advances.
                if (currentResultChecker(data)) {
                    currentOnNext()
                }
            }

            /**
             * 接收练习完成通知，满足完成条件时进入下一步。
             */
            override fun reportPracticeComplete(data: String) {
                if (isCurrentLoad(handlerAttempt, loadUrl) && currentCompleteCondition()) {
                    currentOnNext()
                }
            }

            /**
             * 接收 showHideLoading：hide 只记录日志后忽略，error 进入失败态。
             */
            override fun showHideLoading(data: String) {
                if (!isCurrentLoad(handlerAttempt, loadUrl)) return
                // Trimming plus the quoted variants accept both a plain string and a JSON string
                // literal.
                when (data.trim()) {
                    "hide", "\"hide\"" -> Logger.error(
                        "StrokeRadicalPractice",
                        "ignore early H5 hide qid=${question.qid} session=$questionSession"
                    )

                    "error", "\"error\"" -> reportLoadFailure("H5 reported error")
                    else -> Logger.error(
                        "StrokeRadicalPractice",
                        "ignore unknown H5 state qid=${question.qid} data=$data"
                    )
                }
            }
        }
    }
    // Reruns whenever the handler, URL or reloadKey changes. It first reports the current
    // readiness and then resets the state before it recreates and loads the WebView.
    DisposableEffect(handler, loadUrl, reloadKey) {
        // Both conditions are needed: initialReady alone does not skip the spinner unless the
        // WebView is already on this exact URL, attempt included.
        val alreadyLoaded = initialReady && webViewViewModel.isLoadedUrl(loadUrl)
        currentOnReadyChanged(alreadyLoaded)
        renderPolling = false
        loadState = if (alreadyLoaded) {
            StrokeRadicalLoadState.READY
        } else {
            StrokeRadicalLoadState.LOADING
        }
        webViewViewModel.recreateWebView(context)
        webViewViewModel.loadUrlIfReady(
            url = loadUrl,
            handler = handler
        )
        // Detaching this handler keeps a replaced load from delivering events through it.
        onDispose {
            webViewViewModel.clearCustomActions(handler)
        }
    }
    val pageLoadError = webViewViewModel.errorState.value
    val pageLoadErrorUrl = webViewViewModel.errorUrl.value
    // attempt and reloadKey are keys so that an error that persists is re-evaluated for the new
    // load.
    LaunchedEffect(pageLoadError, pageLoadErrorUrl, questionSession, attempt, reloadKey) {
        // 只处理当前 loadUrl 的 WebView 主文档错误。
        if (
            pageLoadError &&
            pageLoadErrorUrl == loadUrl &&
            loadState == StrokeRadicalLoadState.LOADING
        ) {
            // The LOADING condition keeps a late main-frame error from overriding READY or logging
            // a second failure.
            reportLoadFailure("WebView main-frame error")
        }
    }

    // This restarts whenever loadState changes, and leaving LOADING or starting the render check
    // cancels the pending delay.
    LaunchedEffect(questionSession, attempt, loadState, reloadKey, renderPolling) {
        if (loadState != StrokeRadicalLoadState.LOADING || renderPolling) return@LaunchedEffect
        delay(PAGE_READY_TIMEOUT_MS)
        // After 8 s this fails only if the WebView is on this URL. If it is not, the spinner
        // stays.
        if (loadState == StrokeRadicalLoadState.LOADING && webViewViewModel.isLoadedUrl(loadUrl)) {
            reportLoadFailure("page ready timeout")
        }
    }

    Box(
        modifier = modifier.safeNavigationBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        // The WebView stays composed under every overlay, so loading continues while the spinner
        // or error panel covers it.
        FinalWebView(webViewViewModel, loadUrl, false, Modifier.fillMaxSize())
        when (loadState) {
            StrokeRadicalLoadState.LOADING -> PageLoadingView(Modifier.fillMaxSize(), Color.White)
            StrokeRadicalLoadState.FAILED -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("题目加载失败")
                // Raising attempt changes loadUrl and the handler, which reruns the
                // DisposableEffect for a fresh load.
                Button(
                    onClick = {
                        loadState = StrokeRadicalLoadState.LOADING
                        attempt += 1
                    },
                    modifier = Modifier.padding(top = 16.dp)
                ) {
                    Text("重试")
                }
            }

            StrokeRadicalLoadState.READY -> Unit
        }
    }
}

/**
 * 从 H5 回传的 JSON 中读取 "char" 字段；解析失败或字段缺失时返回 null。
 */
private fun extractChar(data: String): String? {
    // For {"char":"木"} this returns "木". A non-object, a missing key or JSON null gives null, and
    // a non-primitive value throws inside runCatching, which also yields null.
    return runCatching {
        val element = JsonParser.parseString(data)
        if (!element.isJsonObject) return@runCatching null
        val char = element.asJsonObject["char"] ?: return@runCatching null
        if (char.isJsonNull) null else char.asString
    }.getOrNull()
}

/**
 * 判断 H5 的数据请求是否指向 onReceivePageParams，支持纯文本和 JSON 两种形式。
 */
private fun isPageParamsMessage(data: String): Boolean {
    val normalized = data.trim()
    // Covers a plain text message and a JSON string literal without parsing.
    if (normalized == "onReceivePageParams" || normalized == "\"onReceivePageParams\"") {
        return true
    }
    // For {"callbackFunctionName":"onReceivePageParams"} this is true. Invalid JSON or a
    // non-string field throws and falls back to false.
    return runCatching {
        val element = JsonParser.parseString(normalized)
        element.isJsonObject &&
            element.asJsonObject["callbackFunctionName"]?.asString == "onReceivePageParams"
    }.getOrDefault(false)
}
