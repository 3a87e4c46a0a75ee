/*
 * Connects a shared plan-creation controller to the backend for one kid and one category. The
 * controller's requests arrive in handleRequest. It parses the request's payload JSON, builds a
 * body map for that request type, posts it to a fixed path and enqueues a callback. Callbacks such
 * as PreviewCallback return the outcome through submitResult. That method fills in a default JSON
 * for a missing body and passes the result to controller.submitRequestResult under the same
 * request id. Controller events become toasts or navigation in handleEvent. A create result can
 * instead be held in pendingResult and sent later by flushPendingResult.
 */
package com.drarevik.shm.parent.plan.create.vms

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

import com.google.gson.Gson
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.PlanType
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateController
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateEvent
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateEventType
import com.tortetra.zalretia.plancreate.ShareUiPlanCreatePlanType
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateRequest
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateRequestType
import com.tortetra.zalretia.plandetail.ShareUiErrOrWeaksPlanDetailBottomActionType
import com.tortetra.zalretia.style.ShareUiFontFamilyCompose
import com.tortetra.ui.theme.roundedFontFamily

/**
 * kidId may be blank, in which case every request reads the current kid from the user provider.
 * initialPlanType seeds both the controller and currentPlanType.
 */
internal class ErrAndWeaksPlanCreateViewModel(
    private val categoryType: CategoryType,
    private val kidId: String,
    private val initialPlanType: ShareUiPlanCreatePlanType,
) : ViewModel() {

    companion object {
        const val logTag = "ErrWeakPlanCreate"

        const val wrongQuestionTypesPath =
            "api/app/v2/mistake/notebook/wrong-question/types"

        const val wrongKnowledgePointsPath =
            "api/app/v2/mistake/notebook/wrong-knowledge/points"

        const val planPreviewPath = "api/app/v2/plan/preview"

        const val planCreatePath = "api/app/v2/plan/create"

        /** Holds the create result until flushPendingResult hands it on. */
        fun assignPendingResult(viewModel: ErrAndWeaksPlanCreateViewModel, result: PendingCreateResult) {
            viewModel.pendingResult = result
        }

        /**
         * Static form of deliverResult that forwards all four values unchanged to the given view
         * model's submitResult.
         */
        fun deliverResult(
            viewModel: ErrAndWeaksPlanCreateViewModel,
            requestType: ShareUiPlanCreateRequestType,
            requestId: Long,
            jsonString: String?,
            success: Boolean,
        ) = viewModel.submitResult(requestType, requestId, jsonString, success)
    }

    /** The callbacks' name for submitResult. */
    fun deliverResult(requestType: ShareUiPlanCreateRequestType, requestId: Long, jsonString: String?, success: Boolean) =
        submitResult(requestType, requestId, jsonString, success)

    /**
     * Compose state that createPlan sets to true when the create request is sent.
     */
    val isSubmitting: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Starts at step 1, and createPlan puts it back to 1.
     */
    val currentStep: MutableIntState = mutableIntStateOf(1)

    /**
     * Replaced by the plan type from the create payload. The ViewTask navigation sends it as
     * planSubType.
     */
    private var currentPlanType: ShareUiPlanCreatePlanType = initialPlanType

    // Result of plan creation, held back until flushPendingResult() is called
    internal var pendingResult: PendingCreateResult? = null

    private val gson = Gson()

    /**
     * Built during construction with this view model's handleRequest and handleEvent as its
     * callbacks. Every request and event from the shared UI therefore enters through those two
     * methods.
     */
    val controller =
        com.tortetra.zalretia.plancreate.ShareUiPlanCreateController(
            categoryType = categoryType.toErrNotebookCategory(),
            planSubType = initialPlanType,
            fontFamily = ShareUiFontFamilyCompose(roundedFontFamily),
            onRequest = ::handleRequest,
            onEvent = ::handleEvent,
        )

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this runs after
     * controller is assigned. Moving it above the controller property would use the controller
     * before it exists.
     */
    init {
        controller.requestInitialData()
    }

    /**
     * ifBlank also treats a whitespace-only kidId as missing. The fallback is read on each call,
     * so it reflects the current kid when a request is built.
     */
    private fun resolveKidId(): String =
        kidId.ifBlank { Interfaces.userProvider.currentKidId.value }

    /**
     * The when covers each request type. PreviewCallback, for example, answers with the
     * Step2Preview type and request.requestId, which lets the controller match a reply to its
     * request.
     */
    private fun handleRequest(request: ShareUiPlanCreateRequest) {
        when (request.type) {
            ShareUiPlanCreateRequestType.TextbookOptions -> requestTextbookOptions(request)

            ShareUiPlanCreateRequestType.Step1KnowledgeOptions -> requestKnowledgeOptions(request)

            ShareUiPlanCreateRequestType.Step1WrongCountOptions -> requestWrongCountOptions(request)

            ShareUiPlanCreateRequestType.Step2Preview -> requestPreview(request)

            ShareUiPlanCreateRequestType.CreatePlan -> createPlan(request)
        }
    }

    /**
     * This is the only request that ignores the payload JSON. The subject comes from
     * request.category, and the path is a v1 endpoint instead of a companion constant.
     */
    private fun requestTextbookOptions(request: ShareUiPlanCreateRequest) {
        val path = "api/app/v1/mistake/notebook/selector"

        val body = mapOf(
            "kidId" to resolveKidId(),
            "subject" to request.category.value,
        )

        // callMap is keyed by path, so a second request to the same path replaces the call stored
        // for the earlier one.
        RetrofitUtil
            .apiService
            .post(path, body)
            .also { call ->
                RetrofitUtil.callMap[path] = call
            }
            .enqueue(TextbookOptionsCallback(path, true, true, this, request))
    }

    private fun requestKnowledgeOptions(request: ShareUiPlanCreateRequest) {
        val payload = parsePayload(request.payloadJson)

        val body = buildKnowledgeOptionsBody(payload)

        val path = wrongQuestionTypesPath

        RetrofitUtil
            .apiService
            .post(path, body)
            .also { call ->
                RetrofitUtil.callMap[path] = call
            }
            .enqueue(KnowledgeOptionsCallback(path, true, true, this, request))
    }

    private fun requestWrongCountOptions(request: ShareUiPlanCreateRequest) {
        val payload = parsePayload(request.payloadJson)

        val body = buildWrongCountBody(payload)

        val path = wrongKnowledgePointsPath

        RetrofitUtil
            .apiService
            .post(path, body)
            .also { call ->
                RetrofitUtil.callMap[path] = call
            }
            .enqueue(WrongCountOptionsCallback(path, true, true, this, request))
    }

    private fun requestPreview(request: ShareUiPlanCreateRequest) {
        val payload = parsePayload(request.payloadJson)

        val body = buildPreviewBody(payload)

        val path = planPreviewPath

        RetrofitUtil
            .apiService
            .post(path, body)
            .also { call ->
                RetrofitUtil.callMap[path] = call
            }
            .enqueue(PreviewCallback(path, true, true, this, request))
    }

    /**
     * Step, submitting flag and plan type are set before the call is enqueued, so they already
     * hold the new values when the response arrives. pendingResult is cleared so that an older
     * held result cannot be flushed for this create.
     */
    private fun createPlan(request: ShareUiPlanCreateRequest) {
        val payload = parsePayload(request.payloadJson)

        // Only Weak's value maps to Weak. Any other int, including the HighRateErr fallback from
        // parsePayload, becomes HighRateErr.
        currentPlanType = toPlanType(payload.planType)
        currentStep.intValue = 1
        isSubmitting.value = true
        pendingResult = null

        val body = buildCreatePlanBody(payload)

        val path = planCreatePath

        RetrofitUtil
            .apiService
            .post(path, body)
            .also { call ->
                RetrofitUtil.callMap[path] = call
            }
            .enqueue(CreatePlanCallback(path, true, true, this, request))
    }

    private fun handleEvent(event: ShareUiPlanCreateEvent) {
        when (event.type) {
            // Step changes need no action here.
            ShareUiPlanCreateEventType.StepChanged -> {}

            ShareUiPlanCreateEventType.ShowToast -> {
                // A blank payload produces no toast. Otherwise the payload text itself is shown,
                // not parsed.
                if (event.payloadJson.isNotBlank()) {
                    showShortAppText(event.payloadJson)
                }
            }

            // The raw payload string is passed as planId. categoryType goes as the enum, while the
            // plan type goes as its int value.
            ShareUiPlanCreateEventType.ViewTask -> {
                ZNavigator.navigateWithArguments(
                    url = "parent_err_book_plan_detail_page",
                    argument = mapOf(
                        "categoryType" to categoryType,
                        "kidId" to resolveKidId(),
                        "planId" to event.payloadJson,
                        "planSubType" to currentPlanType.value,
                        "bottomActionType" to
                                ShareUiErrOrWeaksPlanDetailBottomActionType.Practice,
                    ),
                )
            }

            ShareUiPlanCreateEventType.Back -> {
                ZNavigator.navigateBack()
            }
        }
    }

    /**
     * Callbacks report through this method. For a failed preview with no body, the controller
     * receives {"total":0,"dailyOptions":[],"brief":null} with success = false, so it always gets
     * parseable JSON. The full JSON is written to the debug log.
     */
    fun submitResult(
        requestType: ShareUiPlanCreateRequestType,
        requestId: Long,
        jsonString: String?,
        success: Boolean,
    ) {
        val safeJson = jsonString ?: defaultResponseJson(requestType)

        Logger.debug(
            logTag,
            "submit type=$requestType requestId=$requestId success=$success len=${safeJson.length} json=$safeJson",
        )

        controller.submitRequestResult(
            type = requestType,
            requestId = requestId,
            jsonString = safeJson,
            success = success,
        )
    }

    /**
     * If Gson throws for any reason, the error is logged and a fallback payload is returned. That
     * payload takes category and subject from the constructor's categoryType and uses HighRateErr
     * as the plan type, so the request still goes out.
     */
    private fun parsePayload(payloadJson: String): PlanCreatePayload {
        return try {
            gson.fromJson(payloadJson, PlanCreatePayload::class.java)
        } catch (throwable: Throwable) {
            Logger.errorWithThrowable(
                logTag,
                "parse payload failed: $payloadJson",
                throwable,
            )

            PlanCreatePayload(
                category = categoryType.value,
                planType = ShareUiPlanCreatePlanType.HighRateErr.value,
                subject = categoryType.value,
            )
        }
    }

    /**
     * Math omits textbookId, so a math body has only kidId, subject and type. Every other subject
     * also sends textbookId, even when it is null. The type is the raw plan type int.
     */
    private fun buildKnowledgeOptionsBody(payload: PlanCreatePayload): Map<String, Any?> =
        buildMap {
            put("kidId", resolveKidId())
            put("subject", payload.subject)

            if (payload.subject != CategoryType.MATH.value) {
                put("textbookId", payload.textbookId)
            }

            put("type", payload.planType)
        }

    /**
     * For math the type is fixed at 1 and textbookId is left out. For any other subject the type
     * is the payload's plan type, and textbookId is added at the end.
     */
    private fun buildWrongCountBody(payload: PlanCreatePayload): Map<String, Any?> =
        buildMap {
            put("kidId", resolveKidId())
            put("subject", payload.subject)
            put("range", payload.range)
            put("groupCodes", payload.groupCodes)
            put("filterType", payload.filterType)
            put(
                "type",
                if (payload.subject == CategoryType.MATH.value) {
                    1
                } else {
                    payload.planType
                },
            )

            if (payload.subject != CategoryType.MATH.value) {
                put("textbookId", payload.textbookId)
            }
        }

    /**
     * The plan type int becomes sourceType: Weak's value gives 1 and anything else gives 2.
     */
    private fun buildPreviewBody(payload: PlanCreatePayload): Map<String, Any?> =
        buildMap {
            put("kidId", resolveKidId())
            put("subject", payload.subject)
            put("sourceType", payload.planType.toSourceType())
            put("kpCodes", payload.extractKpCodes())
            put("dailyProblemCount", payload.dailyProblemCount)
            put("cycles", payload.cycles)
            put("practiceDays", payload.practiceDays)
        }

    /**
     * planType is always PlanType.WEAK.type, and the chosen plan is carried by sourceType.
     */
    private fun buildCreatePlanBody(payload: PlanCreatePayload): Map<String, Any?> =
        buildMap {
            put("kidId", resolveKidId())
            put("subject", payload.subject)
            put("planType", PlanType.WEAK.type)
            put("sourceType", payload.planType.toSourceType())
            put("kpCodes", payload.extractKpCodes())
            put("dailyProblemCount", payload.dailyProblemCount)
            put("cycles", payload.cycles)
            put("practiceDays", payload.practiceDays)

            // Only HighRateErr plans send the two filter fields. Each falls back to the step 1
            // field, so a null mistakeRange with range 3 sends mistakeRange 3.
            if (payload.planType == ShareUiPlanCreatePlanType.HighRateErr.value) {
                put("mistakeRange", payload.mistakeRange ?: payload.range)
                put("errorFilter", payload.errorFilter ?: payload.filterType)
            }
        }

    /**
     * kp codes come straight from the payload's kpCodeList.
     */
    private fun PlanCreatePayload.extractKpCodes(): List<String> = kpCodeList

    private fun toPlanType(value: Int): ShareUiPlanCreatePlanType =
        if (value == ShareUiPlanCreatePlanType.Weak.value) {
            ShareUiPlanCreatePlanType.Weak
        } else {
            ShareUiPlanCreatePlanType.HighRateErr
        }

    /**
     * Uses the same Weak test as toPlanType, so the two always agree on which plans count as Weak.
     */
    private fun Int.toSourceType(): Int =
        if (this == ShareUiPlanCreatePlanType.Weak.value) 1 else 2

    /**
     * Sends the held result at most once, because it is cleared afterwards. With nothing held, the
     * call does nothing.
     */
    fun flushPendingResult() {
        pendingResult?.let {
            submitResult(
                requestType = it.taskType,
                requestId = it.requestId,
                jsonString = it.stringData,
                success = it.isSuccess,
            )
        }

        pendingResult = null
    }

    /**
     * Each request type gets an empty value in the shape its response uses: an array for
     * textbooks, objects with empty lists for step 1 and preview, and a JSON string literal for
     * CreatePlan.
     */
    private fun defaultResponseJson(
        requestType: ShareUiPlanCreateRequestType,
    ): String =
        when (requestType) {
            ShareUiPlanCreateRequestType.TextbookOptions -> "[]"

            ShareUiPlanCreateRequestType.Step1KnowledgeOptions ->
                """{"knowledgePointList":[]}"""

            ShareUiPlanCreateRequestType.Step1WrongCountOptions ->
                """{"filterCounts":[]}"""

            ShareUiPlanCreateRequestType.Step2Preview ->
                """{"total":0,"dailyOptions":[],"brief":null}"""

            ShareUiPlanCreateRequestType.CreatePlan -> "\"\""
        }
}

