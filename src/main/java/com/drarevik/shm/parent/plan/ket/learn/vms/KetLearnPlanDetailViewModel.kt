/*
 * Loads one vocabulary-learning plan's detail from the server and exposes it as Compose state for
 * a detail screen, and sends the plan's settings update and status change. loadPlanDetail and
 * mutate each post through the shared Retrofit service, unwrap the JSON envelope by response code,
 * and end on the main thread in one shared outcome: bind or report failure for loads, and toast
 * then reload for mutations. A sequence counter is bumped on each request and again in onCleared,
 * so callbacks that arrive afterwards return before touching state. The requesting flag lets only
 * one request run at a time, and a successful mutation reloads the detail. Edited settings live in
 * the parent settings view model and are seeded from the loaded detail through applySettings.
 */
package com.drarevik.shm.parent.plan.ket.learn.vms

import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.network.R as ParentR
import com.drarevik.shm.parent.plan.home.PlanStatus
import com.drarevik.shm.parent.plan.ket.ExamVocabLearnPlanDetailBean
import com.drarevik.shm.parent.plan.ket.buildDeletePlanParams
import com.drarevik.shm.parent.plan.ket.buildSettingsUpdateParams
import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.model.LocalWebTopBarStyle
import com.tortetra.base.model.PlanType
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.R
import com.tortetra.network.constant.NetWorkConstant
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the plan being shown and the kid it belongs to. Settings editing, validation and
 * normalization are inherited from KetLearnPlanSettingsViewModel.
 */
class KetLearnPlanDetailViewModel(
    val planId: String,
    kidId: String = ""
) : KetLearnPlanSettingsViewModel() {
    /**
     * A blank argument falls back to the provider's current kid id. If that is also blank,
     * loadPlanDetail refuses to request and marks the load failed.
     */
    val kidId = kidId.ifBlank { Interfaces.getUserProvider().currentKidId.value }
    /**
     * identityHashCode gives each instance its own tag, so onCleared cancels only this view
     * model's calls and not those of another detail screen.
     */
    private val requestTag = "exam_vocab_learn_detail_${System.identityHashCode(this)}"
    /**
     * Mutations get a separate tag, so a load and a mutation registered in the call map do not
     * overwrite each other's entry, and onCleared can cancel both.
     */
    private val mutationTag = "${requestTag}_mutation"

    // Bumped on every request so that responses of superseded requests are ignored
    private var requestSeq = 0
    /**
     * The last detail that passed validation. Saving, opening settings, the overview and status
     * changes all return early while this is still null.
     */
    private var planDetail: ExamVocabLearnPlanDetailBean? = null

    /**
     * Set only after a validated detail is bound and never cleared again, so an earlier successful
     * load keeps the screen usable after a later reload fails.
     */
    val loaded = mutableStateOf(false)
    val loadFailed = mutableStateOf(false)
    /**
     * While true, loadPlanDetail does nothing, so a reload cannot rebind server settings under the
     * user's edits.
     */
    val settingsOpen = mutableStateOf(false)
    /**
     * Starts at the Delete value, so isEditable stays false until a real status is bound.
     */
    val planStatus = mutableIntStateOf(PlanStatus.Delete.value)
    val planName = mutableStateOf("")
    val practiceCount = mutableIntStateOf(0)
    val dailyProblemCount = mutableIntStateOf(0)
    val estimatedMinutes = mutableIntStateOf(0)
    /**
     * Shared by loads and mutations, and set before the call is enqueued. It is cleared only by
     * the callback that still matches the current sequence.
     */
    val requesting = mutableStateOf(false)
    val exitPrompt = mutableStateOf(false)
    val submitPrompt = mutableStateOf(false)
    /**
     * True only when loaded and the plan is Doing or Paused. For example, a bound plan whose
     * status has the Delete value is read-only, and every editing entry point below checks this.
     */
    val isEditable: Boolean get() = loaded.value && planStatus.intValue in listOf(PlanStatus.Doing.value, PlanStatus.Pause.value)

    // The names the detail and edit pages read, over the state and actions here.
    val planNameState get() = planName
    val planStatusState get() = planStatus
    val practiceCountState get() = practiceCount
    val dailyProblemCountState get() = dailyProblemCount
    val estimatedMinutesState get() = estimatedMinutes
    val modifyEnabled get() = canSave
    fun showEditPage() = openSettings()
    fun hideEditPage() = applyPlanSettings()
    fun showLearningOverview() = openOverview()
    fun requestStopPlan() = promptExit()
    fun requestModifyPlan() = promptSubmit()
    fun stopPlan() = updateStatus()
    fun modifyPlan() = saveSettings()

    /**
     * Discards edits by reapplying the loaded detail's settings and closing the sheet. It is
     * ignored while a request runs, so it cannot race a save. With no detail loaded, it only
     * closes the sheet.
     */
    fun applyPlanSettings() {
        if (requesting.value) return
        planDetail?.let { applySettings(it.toSettings()) }
        settingsOpen.value = false
    }

    /**
     * Posts kidId and planId to the detail endpoint and routes every outcome to the same check:
     * the detail must exist, carry this planId and be a vocabulary-learning plan type. Only then
     * is it bound.
     */
    fun loadPlanDetail() {
        // Mutations clear both requesting and settingsOpen before calling this on success, or the
        // reload would be skipped here.
        if (requesting.value || settingsOpen.value) return
        // Nothing is sent without both ids, and the screen shows its failed state at once without
        // a toast.
        if (planId.isBlank() || kidId.isBlank()) {
            loadFailed.value = true
            return
        }
        // This request's number. Each callback compares it with requestSeq before touching any
        // state.
        val seq = ++requestSeq
        requesting.value = true
        loadFailed.value = false
        val tag = requestTag
        val params = mapOf(
            "kidId" to kidId,
            "planId" to planId
        )
        val call: Call<ResponseBody> = RetrofitUtil.getApiService()
            .post("api/app/v2/plan/detail", params)
        // Registers the call under the tag that onCleared passes to RetrofitUtil.cancel. Every
        // callback removes the entry again first thing.
        RetrofitUtil.getCallMap().put(tag, call)
        // Both flags are fixed for this request. checkLogin makes the login branches below open
        // login, and keepRawData false sends the parsed bean straight to validation.
        val checkLogin = true
        val keepRawData = false
        call.enqueue(object : Callback<ResponseBody> {
            // Transport failures carry no data. They are reported under code -1000 with the
            // network error text, which becomes the toast.
            override fun onFailure(
                call: Call<ResponseBody>,
                t: Throwable
            ) {
                // The entry is removed before the sequence check, so even a stale callback does
                // not leave its call registered.
                RetrofitUtil.getCallMap()?.remove(tag)
                val response = NetWorkResponse<ExamVocabLearnPlanDetailBean>(
                    "-1000",
                    getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                // A mismatch means onCleared ran after this request started, so the callback
                // leaves all state alone.
                if (seq != requestSeq) return
                requesting.value = false
                val detail = response.data
                // A response with a success code is still rejected if it describes another plan or
                // a plan type that is not vocabulary learning. For example, detail.planId "p2" on
                // a screen for "p1" counts as a failed load.
                if (!response.isSuccess() || detail == null || detail.planId != planId || !PlanType.isVocabLearnPlan(detail.planType, detail.planSubtype)) {
                    loadFailed.value = true
                    // The server's message is preferred only when the response itself failed and
                    // the message is not blank. Otherwise the generic load-failed text is shown.
                    showShortAppText(if (!response.isSuccess() && response.msg.isNotBlank()) response.msg else getString2(ParentR.string.plan_detail_load_failed))
                    // For code 8031 the screen is also popped off the navigation stack after the
                    // toast.
                    if (response.code == "8031") ZNavigator.popBackStack()
                    return
                }
                bindDetail(detail)
                loaded.value = true
            }

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                RetrofitUtil.getCallMap()?.remove(tag)
                // For a non-2xx HTTP reply, the HTTP status becomes the response code. A 404 is
                // reported as code "404" with the HTTP reason phrase as its message.
                if (!response.isSuccessful) {
                    val response0 = NetWorkResponse<ExamVocabLearnPlanDetailBean>(
                        response.code().toString(),
                        response.message() ?: "",
                        status = NetWorkStatus.Failure
                    )
                    if (seq != requestSeq) return
                    requesting.value = false
                    val detail = response0.data
                    if (!response0.isSuccess() || detail == null || detail.planId != planId || !PlanType.isVocabLearnPlan(detail.planType, detail.planSubtype)) {
                        loadFailed.value = true
                        showShortAppText(if (!response0.isSuccess() && response0.msg.isNotBlank()) response0.msg else getString2(ParentR.string.plan_detail_load_failed))
                        if (response0.code == "8031") ZNavigator.popBackStack()
                    } else {
                        bindDetail(detail)
                        loaded.value = true
                    }
                    return
                }
                val responseBody = response.body()
                // A successful HTTP reply with no body is treated like a transport failure, under
                // code -1000.
                if (responseBody == null) {
                    val response0 = NetWorkResponse<ExamVocabLearnPlanDetailBean>(
                        "-1000",
                        getString2(R.string.network_error),
                        status = NetWorkStatus.Failure
                    )
                    if (seq != requestSeq) return
                    requesting.value = false
                    val detail = response0.data
                    if (!response0.isSuccess() || detail == null || detail.planId != planId || !PlanType.isVocabLearnPlan(detail.planType, detail.planSubtype)) {
                        loadFailed.value = true
                        showShortAppText(if (!response0.isSuccess() && response0.msg.isNotBlank()) response0.msg else getString2(ParentR.string.plan_detail_load_failed))
                        if (response0.code == "8031") ZNavigator.popBackStack()
                    } else {
                        bindDetail(detail)
                        loaded.value = true
                    }
                    return
                }
                // Filled once the envelope has data, so the catch block can report the server's
                // code and message if mapping the data throws later.
                var message = ""
                var rawCode = ""
                try {
                    // The body stream can be read only once. The same text is reused below if raw
                    // data is extracted.
                    val body = responseBody.string()
                    val gson = Gson()
                    // The envelope is parsed untyped first, so its code can choose the branch
                    // before data is mapped to the detail bean.
                    val model = gson.fromJson(body, NetWorkResponse::class.java) as NetWorkResponse<Any?>
                    // The server date is stored for every parsed reply, whatever its code, before
                    // any branch returns.
                    ServerDateStore.setServerDate(model.serverDate)
                    Logger.error("-----", "---tag:::$tag---code::::${model.code}")
                    when {
                        // Here login is opened before the sequence check, so it happens even for a
                        // stale reply. The load then ends as a failure carrying the server's
                        // message.
                        model.code == "1001" -> {
                            if (checkLogin) Interfaces.getUserProvider().toLogin()
                            val response0 = NetWorkResponse<ExamVocabLearnPlanDetailBean>(
                                model.code,
                                model.msg ?: "",
                                null,
                                serverDate = model.serverDate,
                                status = NetWorkStatus.Failure
                            )
                            if (seq != requestSeq) return
                            requesting.value = false
                            val detail = response0.data
                            if (!response0.isSuccess() || detail == null || detail.planId != planId || !PlanType.isVocabLearnPlan(detail.planType, detail.planSubtype)) {
                                loadFailed.value = true
                                showShortAppText(if (!response0.isSuccess() && response0.msg.isNotBlank()) response0.msg else getString2(ParentR.string.plan_detail_load_failed))
                                if (response0.code == "8031") ZNavigator.popBackStack()
                            } else {
                                bindDetail(detail)
                                loaded.value = true
                            }
                            return
                        }

                        (model.code == "103" || model.code == "105") && tag != "api/app/v1/user/signIn" -> {
                            val response0 = NetWorkResponse<ExamVocabLearnPlanDetailBean>(
                                model.code,
                                model.msg ?: "",
                                null,
                                serverDate = model.serverDate,
                                status = NetWorkStatus.Failure
                            )
                            if (seq == requestSeq) {
                                requesting.value = false
                                val detail = response0.data
                                if (!response0.isSuccess() || detail == null || detail.planId != planId || !PlanType.isVocabLearnPlan(detail.planType, detail.planSubtype)) {
                                    loadFailed.value = true
                                    showShortAppText(if (!response0.isSuccess() && response0.msg.isNotBlank()) response0.msg else getString2(ParentR.string.plan_detail_load_failed))
                                    if (response0.code == "8031") ZNavigator.popBackStack()
                                } else {
                                    bindDetail(detail)
                                    loaded.value = true
                                }
                            }
                            if (checkLogin) Interfaces.getUserProvider().toLogin()
                            return
                        }

                        // The provider is told that the account is invalid before any state is
                        // touched. The load then fails with the server's message.
                        model.code == "2007" -> {
                            Interfaces.getUserProvider().onAccountInvalid()
                            val response0 = NetWorkResponse<ExamVocabLearnPlanDetailBean>(
                                "2007",
                                model.msg ?: "",
                                null,
                                serverDate = model.serverDate,
                                status = NetWorkStatus.Failure
                            )
                            if (seq != requestSeq) return
                            requesting.value = false
                            val detail = response0.data
                            if (!response0.isSuccess() || detail == null || detail.planId != planId || !PlanType.isVocabLearnPlan(detail.planType, detail.planSubtype)) {
                                loadFailed.value = true
                                showShortAppText(if (!response0.isSuccess() && response0.msg.isNotBlank()) response0.msg else getString2(ParentR.string.plan_detail_load_failed))
                                if (response0.code == "8031") ZNavigator.popBackStack()
                            } else {
                                bindDetail(detail)
                                loaded.value = true
                            }
                            return
                        }

                        else -> {
                            // A badge extra replaces the provider's pending medals and shows them.
                            // This runs for every code reaching this branch, whether or not the
                            // load succeeds.
                            if (model.extra != null && model.extra!!.type == "badge" && !model.extra!!.data.isNullOrEmpty()) {
                                Interfaces.getUserProvider().pendingMedals.clear()
                                Interfaces.getUserProvider().pendingMedals
                                    .addAll(model.extra!!.data!!)
                                Interfaces.getUserProvider().showPendingMedals()
                            }
                            // A reply without data skips this block and becomes the null-detail
                            // case below.
                            if (model.data != null) {
                                message = model.msg
                                rawCode = model.code
                                // Gson reads untyped data as generic maps, so the data is written
                                // back to JSON and read again with the bean type to get a typed
                                // detail.
                                val type = object :
                                    TypeToken<ExamVocabLearnPlanDetailBean>() {}.type
                                val data = gson.fromJson<ExamVocabLearnPlanDetailBean>(
                                    gson.toJson(model.data), type
                                )!!
                                // With keepRawData off, the typed bean goes straight to the shared
                                // validation, and the raw-data block below is skipped.
                                if (!keepRawData) {
                                    val response0 = NetWorkResponse(
                                        model.code ?: "-1000",
                                        model.msg ?: "",
                                        data,
                                        status = NetWorkStatus.Success,
                                        serverDate = model.serverDate
                                    )
                                    if (seq != requestSeq) return
                                    requesting.value = false
                                    val detail = response0.data
                                    if (!response0.isSuccess() || detail == null || detail.planId != planId || !PlanType.isVocabLearnPlan(detail.planType, detail.planSubtype)) {
                                        loadFailed.value = true
                                        showShortAppText(if (!response0.isSuccess() && response0.msg.isNotBlank()) response0.msg else getString2(ParentR.string.plan_detail_load_failed))
                                        if (response0.code == "8031") ZNavigator.popBackStack()
                                        return
                                    }
                                    bindDetail(detail)
                                    loaded.value = true
                                    return
                                }
                                // The data field is kept as text: objects and arrays as JSON,
                                // primitives as their string value, and JSON null as an empty
                                // string.
                                val rootData =
                                    JsonParser.parseString(body).asJsonObject.get("data")
                                val rawData = when {
                                    rootData.isJsonObject -> Gson().toJson(rootData.asJsonObject)
                                    rootData.isJsonArray -> Gson().toJson(rootData.asJsonArray)
                                    rootData.isJsonPrimitive -> rootData.asString
                                    rootData.isJsonNull -> ""
                                    else -> ""
                                }
                                // The positional constructor puts the raw text in its sixth
                                // argument, with Success status and the server date.
                                val base = NetWorkResponse(
                                    model.code ?: "-1000",
                                    model.msg ?: "",
                                    data,
                                    null,
                                    null,
                                    rawData,
                                    NetWorkStatus.Success,
                                    model.serverDate
                                )
                                if (seq != requestSeq) return
                                requesting.value = false
                                val detail = base.data
                                if (!base.isSuccess() || detail == null || detail.planId != planId || !PlanType.isVocabLearnPlan(detail.planType, detail.planSubtype)) {
                                    loadFailed.value = true
                                    showShortAppText(if (!base.isSuccess() && base.msg.isNotBlank()) base.msg else getString2(ParentR.string.plan_detail_load_failed))
                                    if (base.code == "8031") ZNavigator.popBackStack()
                                    return
                                }
                                bindDetail(detail)
                                loaded.value = true
                                return
                            }
                            // A reply with no data still gets Success status, but its null detail
                            // fails validation, so the screen enters the failed state.
                            val response0 = NetWorkResponse<ExamVocabLearnPlanDetailBean>(
                                model.code ?: "-1000",
                                model.msg ?: "",
                                null,
                                status = NetWorkStatus.Success,
                                serverDate = model.serverDate
                            )
                            if (seq != requestSeq) return
                            requesting.value = false
                            val detail = response0.data
                            if (!response0.isSuccess() || detail == null || detail.planId != planId || !PlanType.isVocabLearnPlan(detail.planType, detail.planSubtype)) {
                                loadFailed.value = true
                                showShortAppText(if (!response0.isSuccess() && response0.msg.isNotBlank()) response0.msg else getString2(ParentR.string.plan_detail_load_failed))
                                if (response0.code == "8031") ZNavigator.popBackStack()
                                return
                            }
                            bindDetail(detail)
                            loaded.value = true
                            return
                        }
                    }
                } catch (e: Exception) {
                    // Reached when the body cannot be read, the envelope or data cannot be parsed,
                    // or the mapped data is null. The code falls back to -1001 and the message to
                    // the network error text, unless the server's values were already captured.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    val failedBase = NetWorkResponse<ExamVocabLearnPlanDetailBean>(
                        rawCode.ifEmpty { "-1001" },
                        message.ifEmpty { getString2(R.string.network_error) },
                        status = NetWorkStatus.Failure
                    )
                    if (seq != requestSeq) return
                    requesting.value = false
                    val detail = failedBase.data
                    if (!failedBase.isSuccess() || detail == null || detail.planId != planId || !PlanType.isVocabLearnPlan(detail.planType, detail.planSubtype)) {
                        loadFailed.value = true
                        showShortAppText(if (!failedBase.isSuccess() && failedBase.msg.isNotBlank()) failedBase.msg else getString2(ParentR.string.plan_detail_load_failed))
                        if (failedBase.code == "8031") ZNavigator.popBackStack()
                    } else {
                        bindDetail(detail)
                        loaded.value = true
                    }
                }
            }
        })
    }

    /**
     * Normalizes the edited settings before checking validity, so the check sees the values that
     * would be sent. It does nothing before a detail is loaded or when the plan is not editable.
     */
    fun saveSettings() {
        val detail = planDetail ?: return
        updateCanSave()
        if (isEditable && canSave.value) {
            // The update params are built from the loaded detail, the kid and the current edited
            // settings.
            mutate("api/app/v2/plan/update", detail.buildSettingsUpdateParams(kidId, buildSettings()))
        }
    }

    /**
     * Shared by saving and status changes. On success it closes settings, shows the success toast
     * and reloads the detail. On failure it shows the server's message or a generic one.
     */
    fun mutate(path: String, params: Map<String, Any>) {
        // Returns without sending while a load or another mutation is in flight, so two writes
        // never overlap.
        if (requesting.value) return
        val seq = ++requestSeq
        requesting.value = true
        val tag = mutationTag
        // The path comes from the caller. The params go out as the post body through the same
        // service as the detail load.
        val call: Call<ResponseBody> = RetrofitUtil.getApiService().post(path, params)
        RetrofitUtil.getCallMap().put(tag, call)
        val checkLogin = true
        val keepRawData = false
        call.enqueue(object : Callback<ResponseBody> {
            // Transport failures are reported under code -1000 with the network error text, which
            // becomes the toast.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                RetrofitUtil.getCallMap()?.remove(tag)
                val response = NetWorkResponse<Any?>("-1000", getString2(R.string.network_error), status = NetWorkStatus.Failure)
                if (seq != requestSeq) return
                requesting.value = false
                if (response.isSuccess()) {
                    settingsOpen.value = false
                    showShortAppText(getString2(ParentR.string.operation_success))
                    loadPlanDetail()
                    return
                }
                // A blank server message falls back to the generic operation-failed text.
                showShortAppText(response.msg.ifBlank { getString2(ParentR.string.operation_failed) })
                // For these four codes the sheet is also closed and the detail reloaded, so the
                // screen shows the plan as the server now has it.
                if (response.code in listOf("8013", "8018", "8022", "8031")) {
                    settingsOpen.value = false
                    loadPlanDetail()
                }
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                RetrofitUtil.getCallMap()?.remove(tag)
                // A non-2xx HTTP reply becomes a failure carrying the HTTP status as its code.
                if (!response.isSuccessful) {
                    val response0 = NetWorkResponse<Any?>(
                        response.code().toString(),
                        response.message() ?: "",
                        status = NetWorkStatus.Failure
                    )
                    if (seq != requestSeq) return
                    requesting.value = false
                    if (response0.isSuccess()) {
                        settingsOpen.value = false
                        showShortAppText(getString2(ParentR.string.operation_success))
                        loadPlanDetail()
                        return
                    }
                    showShortAppText(response0.msg.ifBlank { getString2(ParentR.string.operation_failed) })
                    if (response0.code in listOf("8013", "8018", "8022", "8031")) {
                        settingsOpen.value = false
                        loadPlanDetail()
                    }
                    return
                }
                val responseBody = response.body()
                // A successful HTTP reply with no body is treated like a transport failure.
                if (responseBody == null) {
                    val response0 = NetWorkResponse<Any?>("-1000", getString2(R.string.network_error), status = NetWorkStatus.Failure)
                    if (seq != requestSeq) return
                    requesting.value = false
                    if (response0.isSuccess()) {
                        settingsOpen.value = false
                        showShortAppText(getString2(ParentR.string.operation_success))
                        loadPlanDetail()
                        return
                    }
                    showShortAppText(response0.msg.ifBlank { getString2(ParentR.string.operation_failed) })
                    if (response0.code in listOf("8013", "8018", "8022", "8031")) {
                        settingsOpen.value = false
                        loadPlanDetail()
                    }
                    return
                }
                var message = ""
                var rawCode = ""
                try {
                    val body = responseBody.string()
                    val gson = Gson()
                    // The envelope is read untyped, since a mutation's result only needs its code
                    // and message.
                    val model = gson.fromJson(body, NetWorkResponse::class.java) as NetWorkResponse<Any?>
                    ServerDateStore.setServerDate(model.serverDate)
                    Logger.error("-----", "---tag:::$tag---code::::${model.code}")
                    when {
                        // As in the detail load, login is opened before the sequence check, even
                        // for a stale reply.
                        model.code == "1001" -> {
                            if (checkLogin) Interfaces.getUserProvider().toLogin()
                            val response0 = NetWorkResponse<Any?>(model.code, model.msg ?: "", null, serverDate = model.serverDate, status = NetWorkStatus.Failure)
                            if (seq != requestSeq) return
                            requesting.value = false
                            if (response0.isSuccess()) {
                                settingsOpen.value = false
                                showShortAppText(getString2(ParentR.string.operation_success))
                                loadPlanDetail()
                                return
                            }
                            showShortAppText(response0.msg.ifBlank { getString2(ParentR.string.operation_failed) })
                            if (response0.code in listOf("8013", "8018", "8022", "8031")) {
                                settingsOpen.value = false
                                loadPlanDetail()
                            }
                            return
                        }

                        (model.code == "103" || model.code == "105") && tag != "api/app/v1/user/signIn" -> {
                            val response0 = NetWorkResponse<Any?>(model.code, model.msg ?: "", null, serverDate = model.serverDate, status = NetWorkStatus.Failure)
                            if (seq == requestSeq) {
                                requesting.value = false
                                if (response0.isSuccess()) {
                                    settingsOpen.value = false
                                    showShortAppText(getString2(ParentR.string.operation_success))
                                    loadPlanDetail()
                                } else {
                                    showShortAppText(response0.msg.ifBlank { getString2(ParentR.string.operation_failed) })
                                    if (response0.code in listOf("8013", "8018", "8022", "8031")) {
                                        settingsOpen.value = false
                                        loadPlanDetail()
                                    }
                                }
                            }
                            if (checkLogin) Interfaces.getUserProvider().toLogin()
                            return
                        }

                        // The provider is told that the account is invalid first, then the
                        // mutation is reported as failed.
                        model.code == "2007" -> {
                            Interfaces.getUserProvider().onAccountInvalid()
                            val response0 = NetWorkResponse<Any?>("2007", model.msg ?: "", null, serverDate = model.serverDate, status = NetWorkStatus.Failure)
                            if (seq != requestSeq) return
                            requesting.value = false
                            if (response0.isSuccess()) {
                                settingsOpen.value = false
                                showShortAppText(getString2(ParentR.string.operation_success))
                                loadPlanDetail()
                                return
                            }
                            showShortAppText(response0.msg.ifBlank { getString2(ParentR.string.operation_failed) })
                            if (response0.code in listOf("8013", "8018", "8022", "8031")) {
                                settingsOpen.value = false
                                loadPlanDetail()
                            }
                            return
                        }

                        else -> {
                            // Pending medals are replaced and shown from a badge extra, as in the
                            // detail load.
                            if (model.extra != null && model.extra!!.type == "badge" && !model.extra!!.data.isNullOrEmpty()) {
                                Interfaces.getUserProvider().pendingMedals.clear()
                                Interfaces.getUserProvider().pendingMedals
                                    .addAll(model.extra!!.data!!)
                                Interfaces.getUserProvider().showPendingMedals()
                            }
                            // A reply without data still counts by its code, with Success status,
                            // so an update that returns no body data can still succeed.
                            if (model.data == null) {
                                val response0 = NetWorkResponse<Any?>(model.code ?: "-1000", model.msg ?: "", null, status = NetWorkStatus.Success, serverDate = model.serverDate)
                                if (seq != requestSeq) return
                                requesting.value = false
                                if (response0.isSuccess()) {
                                    settingsOpen.value = false
                                    showShortAppText(getString2(ParentR.string.operation_success))
                                    loadPlanDetail()
                                    return
                                }
                                showShortAppText(response0.msg.ifBlank { getString2(ParentR.string.operation_failed) })
                                if (response0.code in listOf("8013", "8018", "8022", "8031")) {
                                    settingsOpen.value = false
                                    loadPlanDetail()
                                }
                                return
                            }
                            // Captured before mapping, so a failure while mapping the data is
                            // reported with the server's code and message.
                            message = model.msg
                            rawCode = model.code
                            // The data is mapped back to an untyped value. It only travels in the
                            // response object, and the outcome depends only on the code and
                            // message.
                            val type = object : TypeToken<Any>() {}.type
                            val base = gson.fromJson<Any>(gson.toJson(model.data), type)!!
                            if (!keepRawData) {
                                val response0 = NetWorkResponse(model.code ?: "-1000", model.msg ?: "", base, status = NetWorkStatus.Success, serverDate = model.serverDate)
                                if (seq != requestSeq) return
                                requesting.value = false
                                if (response0.isSuccess()) {
                                    settingsOpen.value = false
                                    showShortAppText(getString2(ParentR.string.operation_success))
                                    loadPlanDetail()
                                    return
                                }
                                showShortAppText(response0.msg.ifBlank { getString2(ParentR.string.operation_failed) })
                                if (response0.code in listOf("8013", "8018", "8022", "8031")) {
                                    settingsOpen.value = false
                                    loadPlanDetail()
                                }
                                return
                            }
                            // The raw data field is extracted as text the same way as in the
                            // detail load.
                            val json = JsonParser.parseString(body).asJsonObject.get("data")
                            val rawData = when {
                                json.isJsonObject -> Gson().toJson(json.asJsonObject)
                                json.isJsonArray -> Gson().toJson(json.asJsonArray)
                                json.isJsonPrimitive -> json.asString
                                json.isJsonNull -> ""
                                else -> ""
                            }
                            val response0 = NetWorkResponse(model.code ?: "-1000", model.msg ?: "", base, null, null, rawData, NetWorkStatus.Success, model.serverDate)
                            if (seq != requestSeq) return
                            requesting.value = false
                            if (response0.isSuccess()) {
                                settingsOpen.value = false
                                showShortAppText(getString2(ParentR.string.operation_success))
                                loadPlanDetail()
                                return
                            }
                            showShortAppText(response0.msg.ifBlank { getString2(ParentR.string.operation_failed) })
                            if (response0.code in listOf("8013", "8018", "8022", "8031")) {
                                settingsOpen.value = false
                                loadPlanDetail()
                            }
                            return
                        }
                    }
                } catch (e: Exception) {
                    Logger.error("RetrofitUtil", e.message ?: "")
                    val response0 = NetWorkResponse<Any?>(rawCode.ifEmpty { "-1001" }, message.ifEmpty { getString2(R.string.network_error) }, status = NetWorkStatus.Failure)
                    if (seq != requestSeq) return
                    requesting.value = false
                    if (response0.isSuccess()) {
                        settingsOpen.value = false
                        showShortAppText(getString2(ParentR.string.operation_success))
                        loadPlanDetail()
                    } else {
                        showShortAppText(response0.msg.ifBlank { getString2(ParentR.string.operation_failed) })
                        if (response0.code in listOf("8013", "8018", "8022", "8031")) {
                            settingsOpen.value = false
                            loadPlanDetail()
                        }
                    }
                }
            }
        })
    }

    /**
     * The submit confirmation opens only for an editable plan whose current settings are valid.
     */
    fun promptSubmit() {
        if (isEditable && canSave.value) submitPrompt.value = true
    }

    /**
     * The exit prompt is withheld while a request runs, as well as for a read-only plan.
     */
    fun promptExit() {
        if (isEditable && !requesting.value) exitPrompt.value = true
    }

    /**
     * Edits start from the loaded detail each time, so changes left from an earlier open are
     * replaced.
     */
    fun openSettings() {
        if (!isEditable) return
        planDetail?.let { applySettings(it.toSettings()) }
        settingsOpen.value = true
    }

    /**
     * Opens the learning overview in the local web page. The page gets the kid id, an exam type
     * derived from the plan type, and the current API base URL as query parameters.
     */
    fun openOverview() {
        val detail = planDetail ?: return
        ZNavigator.navigateWithArguments(
            "local_webView_Page",
            mapOf(
                "webContentType" to LocalWebContentType.WebTypeLearnOverview,
                "params" to LocalWebPageParams(
                    kidId = kidId,
                    title = "\u5355\u8bcd\u638c\u63e1\u603b\u89c8",
                    url = Uri.parse("http://localhost/assets/html/learningOverview/index.html").buildUpon()
                        .appendQueryParameter("kidId", kidId)
                        .appendQueryParameter("examType", PlanType.toExamType(detail.planType))
                        .appendQueryParameter("apiBase", NetWorkConstant.getBaseUrl())
                        .toString(),
                    showStatusBar = true,
                    topBarStyle = LocalWebTopBarStyle.Report
                )
            )
        )
    }

    /**
     * Posts to the status endpoint with the params from buildDeletePlanParams. It is refused for a
     * read-only plan or while a request runs.
     */
    fun updateStatus() {
        val detail = planDetail ?: return
        if (!isEditable || requesting.value) return
        mutate("api/app/v2/plan/status", detail.buildDeletePlanParams(kidId))
    }

    /**
     * The sequence is bumped before cancelling, so any callback still delivered for either tag
     * returns at its sequence check without touching state.
     */
    override fun onCleared() {
        requestSeq += 1
        RetrofitUtil.cancel(requestTag)
        RetrofitUtil.cancel(mutationTag)
        super.onCleared()
    }

    /**
     * Called only after validation. planDetail is stored first, so openSettings, saveSettings and
     * the overview work from this copy.
     */
    private fun bindDetail(detail: ExamVocabLearnPlanDetailBean) {
        planDetail = detail
        // A null plan name is shown as an empty string.
        planName.value = detail.planName ?: ""
        practiceCount.intValue = detail.practiceCount
        dailyProblemCount.intValue = detail.dailyProblemCount
        estimatedMinutes.intValue = detail.estimatedMinutes
        // The new status feeds isEditable, which gates every editing action.
        planStatus.intValue = detail.planStatus
        // The edited settings are reset to the server's values. This is why a load is refused
        // while settings are open.
        applySettings(detail.toSettings())
    }
}
