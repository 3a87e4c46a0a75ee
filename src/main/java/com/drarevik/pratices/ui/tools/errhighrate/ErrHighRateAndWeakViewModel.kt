/*
 * Backs a screen about frequent mistakes and weak points. It builds a controller with the subject,
 * fonts and textbook id, and the controller asks for data through a request callback.
 * handleRequest sends each request type to a Retrofit call on a fixed path, carrying the kid id
 * and subject. Replies come back through forwardResult into submitResult, which fills in default
 * JSON for a missing body and passes the result to the controller under the request's id, queueing
 * it if no controller is bound yet. Controller events drive navigation, toasts and a diagnosis web
 * report, and a one-time tip flag is kept in shared preferences.
 */
package com.drarevik.pratices.ui.tools.errhighrate

import Res.R
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.model.LocalWebTopBarStyle
import com.tortetra.base.model.PlanType
import com.tortetra.base.util.runIfVip
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.constant.NetWorkConstant
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakController
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakEvent
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakEventType
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakRequest
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakRequestType
import com.tortetra.zalretia.style.ShareUiFontFamilyCompose
import com.tortetra.ui.theme.getKaiTiFontFamily
import com.tortetra.ui.theme.getRoundedFontFamily

/**
 * kidId may be blank, in which case the current kid is looked up on each use; textbookId is handed
 * to the controller unchanged.
 */
class ErrHighRateAndWeakViewModel(
    private val category: CategoryType,
    private val kidId: String,
    private val textbookId: String
) : ViewModel() {

    companion object {
        /**
         * These are relative API paths. Each one is also the key under which the call in flight is
         * stored in RetrofitUtil's request map.
         */
        private const val TEXTBOOK_SELECTOR_PATH = "api/app/v1/mistake/notebook/selector"
        private const val EXISTING_PLAN_PATH = "api/app/v2/plan/existing"
        private const val MASTERY_LIST_PATH = "api/app/v2/reports/mastery/list"
        private const val DAILY_MISTAKES_PATH = "api/app/v2/mistake/notebook/high-frequency/problem/page"
        private const val LESSON_DISTRIBUTION_PATH =
            "api/app/v2/mistake/notebook/high-frequency/problem/lesson-distribution"
        private const val TOP_KNOWLEDGE_POINTS_PATH = "api/app/v2/mistake/notebook/top/knowledge-points"
        /**
         * Log tag used for every submitted result.
         */
        private const val ERR_HIGH_RATE_HOST = "ErrHighRateHost"

        /** Hands a request's reply from a Retrofit callback to the view model's controller. */
        fun forwardResult(
            viewModel: ErrHighRateAndWeakViewModel,
            type: ShareUiHighRateErrAndWeakRequestType,
            requestId: Long,
            jsonString: String?,
            success: Boolean,
        ) = viewModel.submitResult(type, requestId, jsonString, success)
    }

    // Results that arrive before a controller is bound are queued here.
    private val pendingResults = mutableListOf<PendingRequestResult>()

    /**
     * This is true while the tip should be visible. It starts as the inverse of the stored flag,
     * so it stays true until dismissTip has saved true once.
     */
    val tipShownState = mutableStateOf(
        !SharedPrefUtils.getBoolean("isHighRateAndWeakTipShown", false)
    )

    /**
     * This stays null until init runs, and while it is null submitResult queues results instead of
     * delivering them.
     */
    private var boundController: ShareUiHighRateErrAndWeakController? = null

    /**
     * The callbacks are bound method references, so the controller calls back into handleRequest
     * and handleEvent. pendingResults is declared above, so it already exists if the controller
     * fires a request during its own construction. A CalendarDates reply would then be queued,
     * because boundController is still null at that point.
     */
    private val controller = ShareUiHighRateErrAndWeakController(
        category = categoryToNotebookCategory(category),
        bodyFontFamily = ShareUiFontFamilyCompose(getRoundedFontFamily()),
        headerTitleFontFamily = ShareUiFontFamilyCompose(getKaiTiFontFamily()),
        textbookId = textbookId,
        requestCallback = ::handleRequest,
        eventCallback = ::handleEvent,
    )

    /**
     * Binding happens after all property initializers have run. Anything queued before that point
     * is then delivered in the order it arrived.
     */
    init {
        boundController = controller
        flushPendingResults()
    }

    fun getController(): ShareUiHighRateErrAndWeakController {
        return controller
    }

    /**
     * A blank id, either empty or whitespace only, falls back to the user provider's current kid.
     * The value is read on every call and not cached.
     */
    private fun resolveKidId(): String {
        return if (kidId.isBlank()) {
            Interfaces.getUserProvider().getCurrentKidId().value
        } else {
            kidId
        }
    }

    /**
     * Navigation happens only inside the runIfVip block for the resolved kid. A non-blank planId
     * opens that plan's detail page. A blank planId opens the create page, with a plan type
     * derived from the event's filter tab.
     */
    private fun navigateToPlan(event: ShareUiHighRateErrAndWeakEvent) {
        runIfVip(resolveKidId()) {
            if (event.planId.isNotBlank()) {
                ZNavigator.navigateWithArguments(
                    "parent_err_book_plan_detail_page",
                    mapOf(
                        "categoryType" to category,
                        "kidId" to resolveKidId(),
                        "planId" to event.planId,
                        "planSubType" to resolvePlanSubType(event),
                    )
                )
            } else {
                ZNavigator.navigateWithArguments(
                    "parent_err_book_plan_create_page",
                    mapOf(
                        "categoryType" to category,
                        "kidId" to resolveKidId(),
                        "planType" to filterTabToPlanType(event.filterTab),
                    )
                )
            }
        }
    }

    /**
     * Turns controller events into app actions. PracticeDetail is accepted and does nothing.
     */
    private fun handleEvent(event: ShareUiHighRateErrAndWeakEvent) {
        when (event.type) {
            ShareUiHighRateErrAndWeakEventType.Back -> {
                ZNavigator.popBackStack()
            }
            ShareUiHighRateErrAndWeakEventType.BottomAction -> {
                navigateToPlan(event)
            }
            ShareUiHighRateErrAndWeakEventType.PracticeDetail -> {}
            ShareUiHighRateErrAndWeakEventType.WeakDiagnosis -> {
                try {
                    // Maps the notebook category to a subject. Any other category ends handling
                    // here, with no navigation.
                    val subjectType = when (event.category) {
                        ShareUiErrNotebookCategory.Chinese -> CategoryType.CHINESE
                        ShareUiErrNotebookCategory.English -> CategoryType.ENGLISH
                        ShareUiErrNotebookCategory.Math -> CategoryType.MATH
                        else -> null
                    } ?: return
                    // The else branches below exist because a when over CategoryType must be
                    // exhaustive. By this point subjectType is always one of the three mapped
                    // subjects.
                    val reportUrl = when (subjectType) {
                        CategoryType.CHINESE -> "http://localhost/assets/html/report/html/chineseDiagnosis.html"
                        CategoryType.ENGLISH -> "http://localhost/assets/html/report/html/englishDiagnosis.html"
                        CategoryType.MATH -> "http://localhost/assets/html/report/html/mathDiagnosis.html"
                        else -> ""
                    }
                    if (reportUrl.isEmpty()) return
                    val subjectLabel = when (subjectType) {
                        CategoryType.CHINESE -> R.string.E.getString2()
                        CategoryType.ENGLISH -> R.string.g0.getString2()
                        CategoryType.MATH -> R.string.V2.getString2()
                        else -> ""
                    }
                    // Uri.Builder percent-encodes the query values, so the base URL, with its
                    // colons and slashes, arrives intact as the single apiBase parameter next to
                    // kidId.
                    val url = Uri.parse(reportUrl)
                        .buildUpon()
                        .appendQueryParameter("kidId", resolveKidId())
                        .appendQueryParameter("apiBase", NetWorkConstant.getBaseUrl())
                        .build()
                        .toString()

                    // The page title is the localized subject label followed by a fixed suffix,
                    // and the remote JS bridge is switched on for the report page.
                    ZNavigator.navigateWithArguments(
                        "local_webView_Page",
                        mapOf(
                            "webContentType" to LocalWebContentType.WebTypeLearnOverview,
                            "params" to LocalWebPageParams(
                                url = url,
                                kidId = resolveKidId(),
                                enableRemoteJsBridge = true,
                                title = subjectLabel + "弱项诊断报告",
                                topBarStyle = LocalWebTopBarStyle.Report,
                            )
                        )
                    )
                } catch (e: Exception) {
                    // Any exception thrown while building the URL or navigating is logged and
                    // swallowed, which leaves the user on the current screen.
                    Logger.logException(e)
                }
            }

            ShareUiHighRateErrAndWeakEventType.ShowToast -> {
                // The payload is shown directly as the toast text, and a blank payload shows no
                // toast.
                if (event.payloadJson.isNotBlank()) {
                    showShortAppText(event.payloadJson)
                }
            }
        }
    }

    /**
     * Each request type maps to exactly one handler, and CalendarDates never touches the network.
     */
    private fun handleRequest(request: ShareUiHighRateErrAndWeakRequest) {
        when (request.type) {
            ShareUiHighRateErrAndWeakRequestType.TextbookOptions -> requestTextbookOptions(request)
            ShareUiHighRateErrAndWeakRequestType.CalendarDates -> {
                // Answers straight away with an empty object marked as successful.
                submitResult(
                    type = request.type,
                    requestId = request.requestId,
                    jsonString = "{}",
                    success = true,
                )
            }

            ShareUiHighRateErrAndWeakRequestType.CurrentWeakPlan -> requestCurrentWeakPlan(request)
            ShareUiHighRateErrAndWeakRequestType.DailyMistakes -> requestDailyMistakes(request)
            ShareUiHighRateErrAndWeakRequestType.LessonDistribution -> requestLessonDistribution(request)
            ShareUiHighRateErrAndWeakRequestType.MasteryWeakList -> requestMasteryWeakList(request)
            ShareUiHighRateErrAndWeakRequestType.TopKnowledgePoints -> requestTopKnowledgePoints(request)
        }
    }

    /**
     * Sends the resolved kid, the WEAK plan type and the request's subject value.
     */
    private fun requestCurrentWeakPlan(request: ShareUiHighRateErrAndWeakRequest) {
        val params = mapOf(
            "kidId" to resolveKidId(),
            "planType" to PlanType.WEAK.type,
            "subject" to request.category.value,
        )
        val api = RetrofitUtil.getInstance().api(EXISTING_PLAN_PATH, params)
        // Storing the call under its path means a newer request of the same type replaces the
        // older entry in the shared map.
        val requestMap = RetrofitUtil.getRequestMap()
        requestMap[EXISTING_PLAN_PATH] = api
        // The callback receives this view model and the original request, which carries the type
        // and requestId that the reply has to echo back.
        api.enqueue(CurrentWeakPlanCallback(EXISTING_PLAN_PATH, true, true, this, request))
    }

    private fun requestTextbookOptions(request: ShareUiHighRateErrAndWeakRequest) {
        val params = mapOf(
            "kidId" to resolveKidId(),
            "subject" to request.category.value,
        )
        val api = RetrofitUtil.getInstance().api(TEXTBOOK_SELECTOR_PATH, params)
        val requestMap = RetrofitUtil.getRequestMap()
        requestMap[TEXTBOOK_SELECTOR_PATH] = api
        api.enqueue(TextbookOptionsCallback(TEXTBOOK_SELECTOR_PATH, true, true, this, request))
    }

    private fun requestDailyMistakes(request: ShareUiHighRateErrAndWeakRequest) {
        // Daily mistakes use paged params, lesson distribution and mastery use base params, and
        // top knowledge points use range params. All are built from the request and the resolved
        // kid id.
        val params = buildPagedRequestParams(request, resolveKidId())
        val api = RetrofitUtil.getInstance().api(DAILY_MISTAKES_PATH, params)
        val requestMap = RetrofitUtil.getRequestMap()
        requestMap[DAILY_MISTAKES_PATH] = api
        api.enqueue(DailyMistakesCallback(DAILY_MISTAKES_PATH, true, true, this, request))
    }

    private fun requestLessonDistribution(request: ShareUiHighRateErrAndWeakRequest) {
        val params = buildBaseRequestParams(request, resolveKidId())
        val api = RetrofitUtil.getInstance().api(LESSON_DISTRIBUTION_PATH, params)
        val requestMap = RetrofitUtil.getRequestMap()
        requestMap[LESSON_DISTRIBUTION_PATH] = api
        api.enqueue(LessonDistributionCallback(LESSON_DISTRIBUTION_PATH, true, true, this, request))
    }

    private fun requestMasteryWeakList(request: ShareUiHighRateErrAndWeakRequest) {
        val params = buildBaseRequestParams(request, resolveKidId())
        val api = RetrofitUtil.getInstance().api(MASTERY_LIST_PATH, params)
        val requestMap = RetrofitUtil.getRequestMap()
        requestMap[MASTERY_LIST_PATH] = api
        api.enqueue(MasteryWeakListCallback(MASTERY_LIST_PATH, true, true, this, request))
    }

    private fun requestTopKnowledgePoints(request: ShareUiHighRateErrAndWeakRequest) {
        val params = buildRangeRequestParams(request, resolveKidId())
        val api = RetrofitUtil.getInstance().api(TOP_KNOWLEDGE_POINTS_PATH, params)
        val requestMap = RetrofitUtil.getRequestMap()
        requestMap[TOP_KNOWLEDGE_POINTS_PATH] = api
        api.enqueue(TopKnowledgePointsCallback(TOP_KNOWLEDGE_POINTS_PATH, true, true, this, request))
    }

    /**
     * Every reply passes through here, whether it comes from CalendarDates or from a network
     * callback via forwardResult. A null body is swapped for defaultResponse. For example, a
     * DailyMistakes reply with null JSON is passed on as "{}", keeping the success flag it was
     * given.
     */
    private fun submitResult(
        type: ShareUiHighRateErrAndWeakRequestType,
        requestId: Long,
        jsonString: String?,
        success: Boolean,
    ) {
        val resolvedJson = jsonString ?: defaultResponse(type)
        // Logs the full resolved JSON together with its length.
        Logger.debug(
            ERR_HIGH_RATE_HOST,
            "submit type=$type requestId=$requestId success=$success len=${resolvedJson.length} json=$resolvedJson"
        )
        val pendingResult = PendingRequestResult(type, requestId, resolvedJson, success)
        // Reads the field once into a local, so the null check and the call both see the same
        // controller.
        val currentController = boundController
        if (currentController == null) {
            pendingResults.add(pendingResult)
            return
        }
        currentController.submitRequestResult(
            type = pendingResult.type,
            requestId = pendingResult.requestId,
            jsonString = pendingResult.jsonString,
            success = pendingResult.success,
        )
    }

    /**
     * Does nothing when no controller is bound or the queue is empty. Otherwise it delivers the
     * queued results in insertion order.
     */
    private fun flushPendingResults() {
        val currentController = boundController ?: return
        if (pendingResults.isEmpty()) return

        pendingResults.forEach { result ->
            currentController.submitRequestResult(
                type = result.type,
                requestId = result.requestId,
                jsonString = result.jsonString,
                success = result.success,
            )
        }
        // Clearing after the loop means a later flush cannot deliver the same results twice.
        pendingResults.clear()
    }

    /**
     * Hides the tip at once and commits the flag, so view models created later start with the tip
     * hidden.
     */
    fun dismissTip() {
        tipShownState.value = false
        SharedPrefUtils.commitBoolean("isHighRateAndWeakTipShown", true)
    }

    // Fallback payload used when a request delivers no JSON.
    private fun defaultResponse(type: ShareUiHighRateErrAndWeakRequestType): String {
        // The when covers every request type with no else, so adding a new type forces a default
        // to be written here. List-shaped replies get an empty array, and plain object replies get
        // an empty object.
        return when (type) {
            ShareUiHighRateErrAndWeakRequestType.TextbookOptions,
            ShareUiHighRateErrAndWeakRequestType.LessonDistribution ->
                "[]"

            ShareUiHighRateErrAndWeakRequestType.CalendarDates,
            ShareUiHighRateErrAndWeakRequestType.DailyMistakes ->
                "{}"

            // Stands for no existing plan: planId is null and both plan type and subtype are zero.
            ShareUiHighRateErrAndWeakRequestType.CurrentWeakPlan ->
                """{"exists":false,"planId":null,"planType":0,"planSubtype":0}"""

            // Wrapped replies default to an unsuccessful envelope with code -1. The envelope keeps
            // a data object with a zero count and an empty list.
            ShareUiHighRateErrAndWeakRequestType.MasteryWeakList ->
                """{"success":false,"code":-1,"msg":"","data":{"totalCount":0,"groups":[]}}"""

            ShareUiHighRateErrAndWeakRequestType.TopKnowledgePoints ->
                """{"success":false,"code":-1,"msg":"","data":{"conditionTotal":0,"itemList":[]}}"""
        }
    }
}
