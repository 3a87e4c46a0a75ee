/*
 * Exposes native functions to JavaScript running in a WebView. Each @JavascriptInterface method is
 * called by page script on a WebView background thread, parses its JSON argument with Gson, and
 * moves to the main thread through mainHandler or webView.post before touching navigation, dialogs
 * or views. Query methods take the name of a JavaScript function and answer by evaluating
 * "name(json);" back in the page. Page-specific events declared by ICustomJsActions are passed on
 * to a replaceable handler, which the hosting screen sets and clears in a volatile
 * CustomActionBinding. The kid id sent to pages and routes comes from kidIdProvider, and falls
 * back to the user provider's avatar state when that provider returns an empty string.
 */
package com.tortetra.base.views.webview

import Res.R
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.core.net.toUri
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.drarevik.share.util.ShareContentType
import com.drarevik.share.util.ShareParams
import com.drarevik.share.util.SystemShareUtils
import com.tortetra.base.EditAvatarStatus
import com.tortetra.base.avatarEditStatus
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.model.LocalWebTopBarStyle
import com.tortetra.base.model.toCategoryType
import com.tortetra.base.util.SoundPlayer
import com.tortetra.common.extension.appContext
import com.tortetra.common.extension.getAppVersionName
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.ExtraResData
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.DeviceUtil
import com.tortetra.common.util.Logger
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.common.util.getString2
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.navigation.ZNavigator
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.network.constant.NetWorkConstant
import com.tortetra.network.risk.WebViewSignalReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Bound to one WebView. The same instance serves as the JavaScript interface object and also
 * implements ICustomJsActions, so its overrides pass events on to the current handler instead of
 * acting themselves.
 */
class JsCallAndroid(private val webView: WebView) : ICustomJsActions {
    /**
     * Main-looper handler used for navigation, dialogs and script evaluation, because bridge
     * methods arrive off the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The host writes this on the main thread while bridge methods read it on the JavaScript
     * thread, so it is volatile. The handler and its capture flag are replaced together as one
     * immutable pair, so a reader never sees a handler paired with the wrong flag.
     */
    @Volatile
    private var customActionBinding = CustomActionBinding(handler = null, captureOnPost = false)
    /**
     * Created once per bridge from the application context. vibrate uses it, and getSoundPlayer
     * hands the same instance out.
     */
    private val soundPlayer = SoundPlayer(appContext)
    /**
     * Default source of the kid id. setKidIdProvider(null) restores exactly this lambda.
     */
    private var kidIdProvider: () -> String = { Interfaces.userProvider.avatarState.value }
    /**
     * When captureOnPost is true, the handler bound at the moment an event arrives is the one
     * invoked later. When it is false, the handler is looked up again when the posted block runs.
     */
    data class CustomActionBinding(
        val handler: ICustomJsActions?,
        val captureOnPost: Boolean
    )
    /**
     * Always posts, so the script runs on the main thread after the current bridge call has
     * returned. When a callback is given, it is wrapped in a ValueCallback and receives the
     * script's result as a string. Errors thrown by the WebView are logged and not passed back to
     * the caller.
     */
    private fun evaluateJavascript(script: String, callback: ((String?) -> Unit)? = null) {
        mainHandler.post {
            try {
                Logger.error("JsCallAndroid", "---------evaluateJavascript: " + script)
                webView.evaluateJavascript(script, callback?.let { action ->
                    ValueCallback<String> { value -> action(value) }
                })
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    /**
     * A missing key and a JSON null both give null, so the result can go straight into the
     * nullable share fields.
     */
    private fun getShareString(jsonObject: JsonObject, key: String): String? {
        return (jsonObject.get(key)?.takeUnless { it.isJsonNull })?.asString
    }

    /**
     * Example: with captureOnPost true and handler A bound, an event posted now still reaches A
     * even if the host binds B before the block runs. With captureOnPost false the same event
     * reaches B, or nobody if the handler was cleared in between.
     */
    private fun postToCustomHandler(action: ICustomJsActions.() -> Unit) {
        val binding = customActionBinding
        // Drops the event at once only in the captured case with no handler. In the uncaptured
        // case the event is still posted, because a handler bound before the block runs will
        // receive it.
        if (binding.captureOnPost && binding.handler == null) {
            return
        }
        webView.post {
            val handler = if (binding.captureOnPost) {
                binding.handler
            } else {
                // Reads the volatile field again at run time, so the handler current on the UI
                // thread wins.
                customActionBinding.handler
            } ?: return@post
            // A handler that throws is logged, so the exception does not reach the UI looper.
            try {
                action(handler)
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    /**
     * A provider that returns an empty string falls back to the avatar state, so a screen-specific
     * provider only takes effect when it actually has an id.
     */
    private fun resolveKidId(): String {
        return kidIdProvider().ifEmpty { Interfaces.userProvider.avatarState.value }
    }

    /**
     * 添加弱项
     * */
    @JavascriptInterface
    fun addWeakKp(data: String) {
        Logger.error("JsCallAndroid", "------add weak kp: $data")
        try {
            // kidId and subject are both required. If either is missing, the asString/asInt call
            // on the null element throws, the catch logs it, and no navigation happens.
            val jsonObject = JsonParser.parseString(data).asJsonObject
            // Unlike most methods here, the kid id comes from the page and not from resolveKidId.
            val kidId = jsonObject["kidId"].asString
            val categoryInt = jsonObject["subject"].asInt
            mainHandler.post {
                // An unrecognised subject code falls back to English instead of stopping.
                val categoryType = when (categoryInt) {
                    CategoryType.CHINESE.value -> CategoryType.CHINESE
                    CategoryType.ENGLISH.value -> CategoryType.ENGLISH
                    CategoryType.MATH.value -> CategoryType.MATH
                    else -> CategoryType.ENGLISH
                }
                ZNavigator.navigateWithArguments(
                    "practice_weak_point_page", mapOf(
                        "kidId" to kidId,
                        "categoryType" to categoryType
                    )
                )
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * 传递头像数据
     * */
    @JavascriptInterface
    fun avatarData(avatarData: String) {
        Logger.error("JsCallAndroid", "------avatarData: $avatarData")
        // Ignores an empty string and the literal text undefined. Anything else is treated as
        // avatar data and uploaded.
        if (avatarData.isNotEmpty() && avatarData != "undefined") {
            // The edit status is set before the upload call, on the JavaScript thread.
            avatarEditStatus.value = EditAvatarStatus.EDITING
            Interfaces.userProvider.uploadAvatar(avatarData)
        }
    }

    /**
     * 汉字书写练习字符数据
     */
    @JavascriptInterface
    override fun chineseWriteEnhanceGetCharsData(data: String) {
        Logger.error("JsCallAndroid", "------chineseWriteEnhanceGetCharsData: $data")
        // Like the other plain relays, this looks the handler up when the posted block runs and
        // drops the event if none is bound.
        webView.post { getCustomActionHandler()?.chineseWriteEnhanceGetCharsData(data) }
    }

    @JavascriptInterface
    fun claimSuccess() {
        Logger.error("JsCallAndroid", "------claimSuccess")
        try {
            // Each call launches on a fresh Default-dispatcher scope. The try only surrounds the
            // launch itself, so failures inside checkLogin go to the coroutine and not to this
            // catch.
            CoroutineScope(Dispatchers.Default).launch {
                Interfaces.userProvider.checkLogin()
            }
        } catch (_: Exception) {
            // do nothing
        }
    }

    /**
     * When expectedHandler is given, the binding is cleared only if it still holds that exact
     * instance (identity comparison). This lets a screen being torn down avoid removing a handler
     * that a newer screen has installed. The captureOnPost flag is kept as it was.
     */
    fun clearCustomActionHandler(expectedHandler: ICustomJsActions? = null) {
        val binding = customActionBinding
        if (expectedHandler != null && binding.handler !== expectedHandler) {
            return
        }
        customActionBinding = binding.copy(handler = null)
    }

    @JavascriptInterface
    fun closeApp() {
        Logger.error("JsCallAndroid", "------closeApp")
        // Pops the navigator's back stack. Despite the method name, no Activity is finished here.
        mainHandler.post { ZNavigator.popBackStack() }
    }

    @JavascriptInterface
    override fun closeWebview() {
        Logger.error("JsCallAndroid", "------closeWebview")
        // Posted through mainHandler, not webView.post, and the handler is resolved when the block
        // runs.
        mainHandler.post { getCustomActionHandler()?.closeWebview() }
    }

    fun getCustomActionHandler(): ICustomJsActions? {
        return customActionBinding.handler
    }

    @JavascriptInterface
    fun getHeader(callbackFunctionName: String) {
        // Uses the same resolved kid id as the other query methods, so the header kid and the
        // page-param kid always come from the same provider.
        val kidId = resolveKidId()
        Logger.error("JsBridgeDiag", "getHeader callback=$callbackFunctionName, kidId=$kidId")
        // When there is no user info, auth-token and user-id are sent as empty strings, so every
        // key is always present.
        val headers = mapOf(
            "app-platform" to "android",
            "Content-Type" to "application/json; charset=utf-8",
            "device-id" to DeviceUtil.getDeviceId(),
            "app-version" to appContext.getAppVersionName(),
            "auth-token" to (Interfaces.userProvider.getUserInfo()?.authToken ?: ""),
            "user-id" to (Interfaces.userProvider.getUserInfo()?.userId ?: ""),
            "app-nation" to "cn",
            "kidId" to kidId
        )
        // The page passes the name of a function it defines. The script sent back is
        // name({...headers...}); so the page receives the headers as one object argument.
        evaluateJavascript("$callbackFunctionName(${Gson().toJson(headers)});")
    }

    @JavascriptInterface
    fun getPageParams(callbackFunctionName: String) {
        val kidId = resolveKidId()
        Logger.error("JsBridgeDiag", "getPageParams callback=$callbackFunctionName, kidId=$kidId")
        // kidName is null when there is no current kid. Gson leaves null map values out by
        // default, so the page then sees no kidName key.
        val currentKid = Interfaces.userProvider.getCurrentKid()
        val params = mapOf(
            "kidId" to kidId,
            "kidName" to currentKid?.nickname,
            "isFirstVisit" to !SharedPrefUtils.getBoolean("isContractVisited", false)
        )
        evaluateJavascript("$callbackFunctionName(${Gson().toJson(params)});")
        // Committed on the JavaScript thread, right after the callback script is queued but before
        // it runs.
        SharedPrefUtils.commitBoolean("isContractVisited", true)
    }

    /**
     * 传递计划数据
     * */
    @JavascriptInterface
    override fun getPlanData(data: String) {
        Logger.error("JsCallAndroid", "------getPlanChartData: $data")
        webView.post { getCustomActionHandler()?.getPlanData(data) }
    }

    /**
     * Returns the bridge's own player, so callers share its state with vibrate.
     */
    fun getSoundPlayer(): SoundPlayer {
        return soundPlayer
    }

    @JavascriptInterface
    fun getStatusBarHeight(callbackFunctionName: String) {
        // The zero-argument call resolves to the imported top-level function, not to this
        // one-argument method. The pixel height is converted to dp before it reaches the page.
        val statusBarHeight = getStatusBarHeight()
        Logger.error("JsBridgeDiag", "getStatusBarHeight callback=$callbackFunctionName, statusBarHeight=$statusBarHeight")
        evaluateJavascript("$callbackFunctionName(${DensityUtil.pxToDp(statusBarHeight)});")
    }

    @JavascriptInterface
    fun getVipStatus(callbackFunctionName: String) {
        val kidId = resolveKidId()
        Logger.error("JsBridgeDiag", "getVipStatus callback=$callbackFunctionName, kidId=$kidId")
        val result = Interfaces.userProvider.isKidBound(kidId)
        // The page receives 1 when isKidBound is true for the resolved kid, and 0 otherwise.
        evaluateJavascript("$callbackFunctionName(${if (result) 1 else 0});")
    }

    /**
     * 获取字词数据
     */
    @JavascriptInterface
    override fun getWordsData(data: String) {
        Logger.error("JsCallAndroid", "------getWordsData: $data")
        webView.post { getCustomActionHandler()?.getWordsData(data) }
    }

    @JavascriptInterface
    fun goBindPhone() {
        Logger.error("JsCallAndroid", "------goBindPhone")
        mainHandler.post {
            // Opens the login route in bind mode.
            ZNavigator.navigateWithArguments("login_page", mapOf("isBind" to true, "isFromUserInfoCheckPage" to false))
        }
    }

    @JavascriptInterface
    fun goDiagnosis(data: String) {
        Logger.error("JsCallAndroid", "------goDiagnosis: $data")
        try {
            // Returning from inside the try ends the whole method, so an unknown subject does
            // nothing and logs nothing.
            val jsonObject = JsonParser.parseString(data).asJsonObject
            val kidId = resolveKidId()
            val categoryInt = jsonObject["subject"].asInt
            // categoryType 转换
            val categoryType = when (categoryInt) {
                CategoryType.CHINESE.value -> CategoryType.CHINESE
                CategoryType.ENGLISH.value -> CategoryType.ENGLISH
                CategoryType.MATH.value -> CategoryType.MATH
                else -> null
            } ?: return
            // For the three mapped subjects this else branch is never reached; the empty check
            // below only guards it.
            val htmlPath = when (categoryType) {
                CategoryType.CHINESE -> "http://localhost/assets/html/report/html/chineseDiagnosis.html"
                CategoryType.ENGLISH -> "http://localhost/assets/html/report/html/englishDiagnosis.html"
                CategoryType.MATH -> "http://localhost/assets/html/report/html/mathDiagnosis.html"
                else -> ""
            }
            if (htmlPath.isEmpty()) return
            // 获取标题
            val subjectName = when (categoryType) {
                // Subject names come from string resources; the title appends a fixed suffix to
                // them.
                CategoryType.CHINESE -> getString2(R.string.E)
                CategoryType.ENGLISH -> getString2(R.string.g0)
                CategoryType.MATH -> getString2(R.string.V2)
                else -> ""
            }
            val title = "${subjectName}弱项诊断报告"
            // Example for maths: mathDiagnosis.html?kidId=<id>&apiBase=<base>, with the parameter
            // values URL-encoded by Uri.Builder.
            val webUrl = htmlPath.toUri()
                .buildUpon()
                .appendQueryParameter("kidId", kidId)
                .appendQueryParameter("apiBase", NetWorkConstant.baseUrl)
                .build()
                .toString()
            // All parsing happens on the JavaScript thread; only the navigation call is posted.
            mainHandler.post {
                ZNavigator.navigateWithArguments("local_webView_Page", mapOf(
                    "webContentType" to LocalWebContentType.WebTypeLearnOverview,
                    "params" to LocalWebPageParams(
                        kidId = kidId,
                        title = title,
                        url = webUrl,
                        enableRemoteJsBridge = true,
                        topBarStyle = LocalWebTopBarStyle.Report
                    )
                ))
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    @JavascriptInterface
    fun goFreeCampaignDetail() {
        Logger.error("JsCallAndroid", "------goFreeCampaignDetail")
        // Takes no page data. The kid id is passed only in the page params, while the URL carries
        // apiBase alone.
        val kidId = resolveKidId()
        val title = "限时新人福利"
        val htmlPath = "http://localhost/assets/html/report/html/freeCampaign.html"
        val webUrl = htmlPath.toUri()
            .buildUpon()
            .appendQueryParameter("apiBase", NetWorkConstant.baseUrl)
            .build()
            .toString()
        mainHandler.post {
            ZNavigator.navigateWithArguments("local_webView_Page", mapOf(
                "webContentType" to LocalWebContentType.WebTypeLearnOverview,
                "params" to LocalWebPageParams(
                    kidId = kidId,
                    title = title,
                    url = webUrl,
                    enableRemoteJsBridge = true,
                    topBarStyle = LocalWebTopBarStyle.Report
                )
            ))
        }
    }

    @JavascriptInterface
    fun goFullRecord(data: String) {
        Logger.error("JsCallAndroid", "------goFullRecord: $data")
        try {
            val jsonObject = JsonParser.parseString(data).asJsonObject
            // The subject code is passed on unmapped as a one-item list, so any integer the page
            // sends reaches the record list route.
            val kidId = resolveKidId()
            val categoryInt = jsonObject["subject"].asInt
            mainHandler.post {
                ZNavigator.navigateWithArguments("practice_record_list_page", mapOf(
                    "subjects" to listOf(
                        categoryInt
                    ),
                    "kidId" to kidId
                ))
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    @JavascriptInterface
    fun goKnowledgeMastery(data: String) {
        Logger.error("JsCallAndroid", "------goKnowledgeMastery: $data")
        try {
            val jsonObject = JsonParser.parseString(data).asJsonObject
            val kidId = resolveKidId()
            val categoryInt = jsonObject["subject"].asInt
            // 科目名称显示
            val subjectName = when (categoryInt) {
                CategoryType.CHINESE.value -> getString2(R.string.E)
                CategoryType.ENGLISH.value -> getString2(R.string.g0)
                CategoryType.MATH.value -> getString2(R.string.V2)
                else -> ""
            }
            val title ="${subjectName}知识点掌握情况"
            val htmlPath = "http://localhost/assets/html/report/html/knowledgeMastery.html"
            // The URL carries the subject and apiBase. The kid id reaches the page only through
            // LocalWebPageParams.
            val webUrl = htmlPath.toUri()
                .buildUpon()
                .appendQueryParameter("subject", categoryInt.toString())
                .appendQueryParameter("apiBase", NetWorkConstant.baseUrl)
                .build()
                .toString()
            mainHandler.post {
                ZNavigator.navigateWithArguments("local_webView_Page", mapOf(
                    "webContentType" to LocalWebContentType.WebTypeLearnOverview,
                    "params" to LocalWebPageParams(
                        kidId = kidId,
                        title = title,
                        url = webUrl,
                        enableRemoteJsBridge = true,
                        topBarStyle = LocalWebTopBarStyle.Report
                    )
                ))
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    @JavascriptInterface
    fun goMasteryDetail(data: String) {
        Logger.error("JsCallAndroid", "------goMasteryDetail: $data")
        try {
            val jsonObject = JsonParser.parseString(data).asJsonObject
            val kidId = resolveKidId()
            val subject = jsonObject["subject"].asInt
            // 标题
            mainHandler.post {
                val subjectName = when (subject) {
                    CategoryType.CHINESE.value -> "词汇掌握总览"
                    CategoryType.ENGLISH.value -> "单词掌握总览"
                    CategoryType.MATH.value -> "数学掌握总览"
                    else -> ""
                }
                val htmlPath = "http://localhost/assets/html/learningOverview/index.html"
                // Uri.Builder.toString builds the Uri first, so the result matches calling build()
                // and then toString().
                val webUrl = htmlPath.toUri()
                    .buildUpon()
                    .appendQueryParameter("kidId", kidId)
                    .appendQueryParameter("subject", subject.toString())
                    .appendQueryParameter("apiBase", NetWorkConstant.baseUrl)
                    .toString()
                ZNavigator.navigateWithArguments("local_webView_Page", mapOf(
                    "webContentType" to LocalWebContentType.WebTypeLearnOverview,
                    "params" to LocalWebPageParams(
                        kidId = kidId,
                        title = subjectName,
                        url = webUrl,
                        enableRemoteJsBridge = true,
                        topBarStyle = LocalWebTopBarStyle.Report
                    )
                ))
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    @JavascriptInterface
    fun goMathKnowledage(data: String) {
        Logger.error("JsCallAndroid", "------goMathKnowledage::$data")
        // grade is 0 when the kid list is null or no kid matches. resolveKidId is evaluated for
        // each kid compared, and again for the route argument.
        val grade  = Interfaces.userProvider.getKidList()?.find { it.kidId == resolveKidId() }?.grade ?: 0
        // The subject stays 0 when data is not a JSON object or has no subject key; toCategoryType
        // then receives 0.
        var subject = 0
        try {
            val jsonObject = JsonParser.parseString(data).asJsonObject
            if (jsonObject.has("subject")) subject = jsonObject.get("subject").asInt
        } catch (_: Exception) {
            // do nothing
        }
        mainHandler.post {
            ZNavigator.navigateWithArguments("child_practice_info_edit_page", mapOf(
                "kidId" to resolveKidId(),
                "grade" to grade,
                "category" to subject.toCategoryType()
            ))
        }
    }

    @JavascriptInterface
    fun goMistakeNotebook() {
        Logger.error("JsCallAndroid", "------goMistakeNotebook")
        mainHandler.post {
            // Goes to home and then selects a tab. goPractice uses 0, goPlanAdjust and makePlan
            // use 1, this method uses 2, and goParentCenter uses 3.
            ZNavigator.navigateTo("home")
            ZNavigator.setTabIndex(2)
        }
    }

    @JavascriptInterface
    fun goParentCenter() {
        Logger.error("JsCallAndroid", "------goParentCenter")
        mainHandler.post {
            ZNavigator.navigateTo("home")
            ZNavigator.setTabIndex(3)
        }
    }

    @JavascriptInterface
    fun goPlanAdjust() {
        Logger.error("JsCallAndroid", "------goPlanAdjust")
        mainHandler.post {
            ZNavigator.navigateTo("home")
            ZNavigator.setTabIndex(1)
        }
    }

    @JavascriptInterface
    fun goPractice() {
        Logger.error("JsCallAndroid", "------goPractice")
        mainHandler.post {
            ZNavigator.navigateTo("home")
            ZNavigator.setTabIndex(0)
        }
    }

    @JavascriptInterface
    fun goWeak(data: String) {
        Logger.error("JsCallAndroid", "------goWeak: $data")
        try {
            val jsonObject = JsonParser.parseString(data).asJsonObject
            val kidId = resolveKidId()
            val categoryInt = jsonObject["subject"].asInt
            // An unknown subject still opens the page, with an unprefixed title.
            val title : String  = when (categoryInt) {
                CategoryType.CHINESE.value -> "${getString2(R.string.E)}薄弱点统计"
                CategoryType.ENGLISH.value -> "${getString2(R.string.g0)}薄弱点统计"
                CategoryType.MATH.value -> "${getString2(R.string.V2)}薄弱点统计"
                else -> "薄弱点统计"
            }
            val htmlPath = "http://localhost/assets/html/report/html/weaknessStatistics.html"
            val webUrl = htmlPath.toUri()
                .buildUpon()
                .appendQueryParameter("subject", categoryInt.toString())
                .appendQueryParameter("apiBase", NetWorkConstant.baseUrl)
                .build()
                .toString()
            mainHandler.post {
                ZNavigator.navigateWithArguments("local_webView_Page", mapOf(
                    "webContentType" to LocalWebContentType.WebTypeLearnOverview,
                    "params" to LocalWebPageParams(
                        kidId = kidId,
                        title = title,
                        url = webUrl,
                        enableRemoteJsBridge = true,
                        topBarStyle = LocalWebTopBarStyle.Report
                    )
                ))
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    @JavascriptInterface
    fun goWrongBook(data: String) {
        Logger.error("JsCallAndroid", "------goWrongBook: $data")
        try {
            val jsonObject = JsonParser.parseString(data).asJsonObject
            val kidId = resolveKidId()
            val categoryInt = jsonObject["subject"].asInt
            // An unknown subject returns before anything is posted.
            val categoryType = when (categoryInt) {
                CategoryType.CHINESE.value -> CategoryType.CHINESE
                CategoryType.ENGLISH.value -> CategoryType.ENGLISH
                CategoryType.MATH.value -> CategoryType.MATH
                else -> null
            } ?: return
            mainHandler.post {
                ZNavigator.navigateWithArguments("practice_err_book_page", mapOf(
                    "categoryType" to categoryType,
                    "kidId" to kidId
                ))
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    @JavascriptInterface
    fun jumpPage(data: String) {
        Logger.error("JsCallAndroid", "------jumpPage::$data")
        try {
            val jsonObject = JsonParser.parseString(data).asJsonObject
            val url = (jsonObject["url"]?.takeUnless { it.isJsonNull })?.asString
            val title = (jsonObject["title"]?.takeUnless { it.isJsonNull })?.asString
            // Example: {"url":"…","fullscreen":true} hides the status bar and uses the Default top
            // bar. A missing or null fullscreen shows the status bar with the Report bar.
            val fullscreenElement = jsonObject["fullscreen"]
            val showStatusBar =
                if (fullscreenElement == null || fullscreenElement.isJsonNull) {
                    true
                } else {
                    !fullscreenElement.asBoolean
                }
            // A missing, null or blank url stops here, before the kid id is resolved.
            if (url.isNullOrBlankText()) return
            val kidId = resolveKidId()
            mainHandler.post {
                ZNavigator.navigateWithArguments("local_webView_Page", mapOf(
                    "webContentType" to LocalWebContentType.WebTypeLearnOverview,
                    "params" to LocalWebPageParams(
                        kidId = kidId,
                        title = title,
                        url = url,
                        showStatusBar = showStatusBar,
                        enableRemoteJsBridge = url?.startsWith("http://localhost/assets/") == true,
                        topBarStyle = if (showStatusBar) {
                            LocalWebTopBarStyle.Report
                        } else {
                            LocalWebTopBarStyle.Default
                        }
                    )
                ))
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * 学习总览获取字词数据
     */
    @JavascriptInterface
    override fun learningOverviewGetWordsData(data: String) {
        Logger.error("JsCallAndroid", "------learningOverviewGetWordsData: $data")
        webView.post { getCustomActionHandler()?.learningOverviewGetWordsData(data) }
    }

    @JavascriptInterface
    fun makePlan() {
        Logger.error("JsCallAndroid", "------makePlan")
        mainHandler.post {
            // Same destination as goPlanAdjust: home, tab 1.
            ZNavigator.navigateTo("home")
            ZNavigator.setTabIndex(1)
        }
    }

    @JavascriptInterface
    fun playFirework(data: String) {
        Logger.error("JsCallAndroid", "------playFirework: $data")
        try {
            // Only a badge payload with non-empty data has any effect. The medal list is cleared
            // and refilled in place with the new items, and clearKids then runs on the main
            // thread. Any other type is ignored.
            val model = Gson().fromJson(data, ExtraResData::class.java)
            if (model.type == "badge" && model.data.isNullOrEmpty().not()) {
                Interfaces.userProvider.getMedals().clear()
                Interfaces.userProvider.getMedals().addAll(model.data!!)
                mainHandler.post {
                    Interfaces.userProvider.clearKids()
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * 上报环境信号，仅接受来自本地页面的调用
     */
    @JavascriptInterface
    fun reportEnvSignals(json: String?) {
        // Null or empty input is rejected here, before any thread switch.
        if (json.isNullOrEmpty()) return
        mainHandler.post {
            // Read on the main thread because WebView methods must be called on its UI thread. An
            // exception here counts as a null URL and the signals are ignored.
            val pageUrl = try { webView.url } catch (_: Exception) { null }
            // Only pages loaded under the local assets prefix can forward signals; any other URL
            // is just logged.
            if (pageUrl != null && pageUrl.startsWith("http://localhost/assets/")) {
                WebViewSignalReceiver.submitSignals(json)
            } else {
                Logger.error("JsCallAndroid", "reportEnvSignals 来自非本地页面, 忽略")
            }
        }
    }

    /**
     * 练习完成上报
     */
    @JavascriptInterface
    override fun reportPracticeComplete(data: String) {
        Logger.error("JsCallAndroid", "------reportPracticeComplete: $data")
        // Routed through postToCustomHandler, so the captureOnPost rules apply, unlike the
        // webView.post relays.
        postToCustomHandler { reportPracticeComplete(data) }
    }

    /**
     * 题目结果上报
     */
    @JavascriptInterface
    override fun reportQuestionResult(data: String) {
        Logger.error("JsCallAndroid", "------reportQuestionResult: $data")
        postToCustomHandler { reportQuestionResult(data) }
    }

    /**
     * A one-argument call selects this overload over the one with a default, and it always resets
     * captureOnPost to false.
     */
    fun setCustomActionHandler(value: ICustomJsActions?) {
        customActionBinding = CustomActionBinding(value, false)
    }

    fun setKidIdProvider(provider: (() -> String)?) {
        // Passing null restores the avatar-state provider.
        kidIdProvider = provider ?: { Interfaces.userProvider.avatarState.value }
    }

    /**
     * 传递报告页面高度
     * */
    @JavascriptInterface
    override fun setReportPageHeight(data: String) {
        Logger.error("JsCallAndroid", "------setReportPageHeight: $data")
        webView.post { getCustomActionHandler()?.setReportPageHeight(data) }
    }

    /**
     * 调用系统分享
     */
    @JavascriptInterface
    fun shareFun(data: String) {
        Logger.error("JsCallAndroid", "------shareFun data: $data")
        try {
            // Blank data and a WebView whose context is not an Activity both return silently,
            // since sharing needs an Activity.
            if (data.isNullOrBlankText()) return
            val activity = webView.context as? Activity ?: return
            // Gson 解析JSON字符串
            val jsonObject = JsonParser.parseString(data).asJsonObject
            // 从JSON中读取type字段，用于区分分享类型：1=文本，2=链接，3=图片
            val typeValue = jsonObject.get("type")?.takeUnless { it.isJsonNull }?.asInt ?: 0
            val contentType = when (typeValue) {
                SHARE_TYPE_TEXT -> ShareContentType.TXT
                SHARE_TYPE_LINK -> ShareContentType.URL
                SHARE_TYPE_IMAGE -> ShareContentType.IMG
                else -> {
                    Logger.error("JsCallAndroid", "Unsupported share type: $typeValue")
                    return
                }
            }
            Logger.error("JsCallAndroid", "------shareFun type: $typeValue")
            mainHandler.post {
                val title = getShareString(jsonObject, "title")
                val description = getShareString(jsonObject, "content")
                val linkUrl = getShareString(jsonObject, "url")
                // Example: {"type":2,"thumb":"…"} uses thumb as the image, and type 3 uses imgUrl.
                // Text shares get no image URL.
                val imageUrl = when (typeValue) {
                    SHARE_TYPE_LINK -> getShareString(jsonObject, "thumb")
                    SHARE_TYPE_IMAGE -> getShareString(jsonObject, "imgUrl")
                    else -> null
                }
                val imageBase64 = getShareString(jsonObject, "imgBase64")
                // Base64 image data is passed on only for type 3; for the other types it is
                // dropped even if the page sends it.
                val finalImgBase64 = if (imageBase64 != null && typeValue == SHARE_TYPE_IMAGE) imageBase64 else null
                SystemShareUtils.share(ShareParams(
                    contentType = contentType,
                    activity = activity,
                    title = title,
                    desc = description,
                    link = linkUrl,
                    imageBase64 = finalImgBase64,
                    imageUrl = imageUrl
                ))
            }
        } catch (e: Exception) {
            // Unlike the other methods, this logs only the exception message.
            Logger.error("JsCallAndroid", "Failed to parse share data: ${e.message}")
            return
        }
    }

    /**
     * 显示隐藏加载
     */
    @JavascriptInterface
    override fun showHideLoading(data: String) {
        Logger.error("JsCallAndroid", "------showHideLoading: $data")
        postToCustomHandler { showHideLoading(data) }
    }

    @JavascriptInterface
    fun showTip(data: String) {
        Logger.error("JsCallAndroid", "------showTip::::$data")
        try {
            val jsonObject = JsonParser.parseString(data).asJsonObject
            // msg and btnText are both required; if either is missing, the call throws into the
            // catch and no dialog appears.
            val msg = jsonObject["msg"].asString
            val btnText = jsonObject["btnText"].asString
            mainHandler.post {
                // The remaining text arguments are passed empty and the flag false, and both
                // callbacks do nothing.
                GlobalDialogController.show(GlobalDialogContent.CommonVerifyDialogContent(
                    msg,
                    TextAlign.Center,
                    "",
                    btnText,
                    "",
                    false,
                    confirmFgColor = Color(0xFFA7A3F1),
                    confirmBgColor = Color(0xFF9087F2),
                    onCancel = {},
                    onConfirm = {}
                ))
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    @JavascriptInterface
    fun showToast(data: String) {
        // Falls back to the raw argument. For example, showToast("Saved") is not a JSON object, so
        // asJsonObject throws and "Saved" is shown. {"msg":"Hi"} shows Hi, and msg is checked
        // before mas.
        var msg = data
        Logger.error("JsCallAndroid", "------showToast::$msg")
        try {
            val jsonObject = JsonParser.parseString(data).asJsonObject
            if (jsonObject.has("msg")) {
                msg = jsonObject.get("msg").asString
            } else if (jsonObject.has("mas")) {
                msg = jsonObject.get("mas").asString
            }
        } catch (_: Exception) {
            // do nothing
        }
        val finalMsg = msg
        // Blank results show nothing.
        if (finalMsg.isNullOrBlankText()) return
        mainHandler.post {
            showShortAppText(finalMsg)
        }
    }

    /**
     * 笔画部首练习获取数据
     */
    @JavascriptInterface
    override fun strokeRadicalPracticeGetData(data: String) {
        Logger.error("JsCallAndroid", "------strokeRadicalPracticeGetData: $data")
        postToCustomHandler { strokeRadicalPracticeGetData(data) }
    }

    @JavascriptInterface
    fun unlockPro() {
        Logger.error("JsCallAndroid", "------unlockPro")
        // The kid id is resolved when the posted block runs, not when JavaScript calls.
        mainHandler.post {
            // 获取当前选中的 kidId
            ZNavigator.navigateWithArguments("pay_page", mapOf("kidId" to resolveKidId()))
        }
    }

    @JavascriptInterface
    fun vibrate(data: String) {
        Logger.error("JsCallAndroid", "------vibrate: $data")
        // The data argument is only logged and does not affect the vibration.
        soundPlayer.vibrate()
    }

    /**
     * 查看科目报告
     */
    @JavascriptInterface
    override fun viewSubjectReport(data: String) {
        Logger.error("JsCallAndroid", "------viewSubjectReport: $data")
        webView.post { getCustomActionHandler()?.viewSubjectReport(data) }
    }

    /**
     * Two-argument form that lets the host choose capture-at-post behaviour for
     * postToCustomHandler events.
     */
    fun setCustomActionHandler(handler: ICustomJsActions?, captureOnPost: Boolean = false) {
        customActionBinding = CustomActionBinding(handler, captureOnPost)
    }

    /**
     * Maps the page's share type codes to ShareContentType values in shareFun.
     */
    private companion object {
        @Deprecated("Share type constant")
        const val SHARE_TYPE_TEXT = 1
        @Deprecated("Share type constant")
        const val SHARE_TYPE_LINK = 2
        @Deprecated("Share type constant")
        const val SHARE_TYPE_IMAGE = 3
    }
}
