/*
 * Keeps the home screen's state as Compose snapshot state and fills it from the page index
 * endpoint for the current kid. fetchHomeData posts the request and runs the response through a
 * fixed chain: server date, special codes, badge extra, then a typed re-parse. It passes the
 * result to bindHomeData, which writes the profile fields, restarts the tip bubble, reorders the
 * header cards, rebuilds the home list and then calls checkVipTip. checkVipTip asks the popup
 * endpoint once per kid and keeps a positive answer in pendingVipTip until the UI calls
 * showPendingVipTip; vipTipDone tells the UI when the check has ended. switchChild fetches another
 * kid's data through the suspending fetchKidHomeData and holds a switching mask for at least 2 s
 * plus 600 ms before binding, while creation turns off the user provider's auto refresh and may
 * schedule a delayed refresh of cached books.
 */
package com.tortetra.muhome.ui.home.vm

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.VipFreeCampaignPopupResponse
import com.tortetra.base.util.BookManager
import com.tortetra.base.util.SPParamsUtil
import com.tortetra.base.util.showVipFreeCampaignPopup
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.ChildInfo
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.muhome.ui.home.model.HomeCardItemBean
import com.tortetra.muhome.ui.home.model.HomeDataResponse
import com.tortetra.muhome.ui.home.model.HomeListItem
import com.tortetra.muhome.ui.home.model.HomeListItemType
import com.tortetra.muhome.ui.home.model.buildCardKey
import com.tortetra.muhome.ui.home.model.rotate
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume
import kotlin.random.Random

/**
 * State lives in a ViewModel so it outlasts recomposition and configuration changes. Coroutines
 * started here use viewModelScope and are cancelled when the view model is cleared.
 */
class HomeViewModel(val resources: Resources):ViewModel(){
    // 首页数据状态
    var kidId by mutableStateOf("")
    /**
     * The profile fields below are written by bindHomeData from the response. Null strings become
     * empty strings and null numbers become 0.
     */
    val avatarUrl = mutableStateOf("")
    val nickname = mutableStateOf("")
    /**
     * Starts at -1, while bindHomeData writes 0 for a missing grade, so -1 can only mean no data
     * has been bound yet.
     */
    val grade = mutableIntStateOf(-1)
    val gradeText = mutableStateOf("")
    /**
     * Text of the tip bubble, picked at random from tips by startTipRotation.
     */
    val tipText = mutableStateOf("")
    /**
     * Timer coroutine that hides the bubble after 5 s. It is cancelled on each restart, so an
     * older timer cannot hide a newer tip.
     */
    var tipJob : Job? = null
    /**
     * The running switch coroutine. switchChild and cancelChildSwitch cancel it first, so at most
     * one switch runs at a time.
     */
    var childSwitchJob : Job? = null
    /**
     * A plain list, not snapshot state. bindHomeData replaces its contents from tipsText and
     * startTipRotation reads it; changing it does not recompose anything by itself.
     */
    var tips = mutableListOf<String>()
    /**
     * Drawable id for the bubble, replaced with one of five mipmaps on each startTipRotation call.
     */
    val tipImage = mutableIntStateOf(com.tortetra.muhome.R.mipmap.a)
    val tipVisible = mutableStateOf(false)
    /**
     * Starts at 1, but bindHomeData overwrites it with 0 when the response has no value.
     */
    val continueDays = mutableIntStateOf(1)
    val contractVisible = mutableStateOf(false)
    /**
     * Written from the response's contractCount, with 0 when it is absent.
     */
    val contractCount = mutableIntStateOf(0)
    /**
     * Runs once when the view model is created, on the view model scope.
     */
    init {
        viewModelScope.launch {
            // Turns off the user provider's own automatic refresh.
            Interfaces.getUserProvider().setAutoRefresh(false)
            // Returns at once unless the app start count is a multiple of 10; see
            // refreshCachedBooks.
            refreshCachedBooks()
        }
    }

    /**
     * Key of the header card the UI reports at position tipIndex. updateCardItems uses this pair
     * to rotate each new card list so that card keeps its slot. Null means no rotation.
     */
    val tipKey = mutableStateOf<String?>(null)
    /**
     * Target position for the card named by tipKey. It is clamped to the list bounds when used.
     */
    val tipIndex = mutableStateOf(0)

    /**
     * Stores the selection and then runs the popup check. The check is guarded by the pending and
     * finished sets, so calling this repeatedly sends at most one popup request per kid.
     */
    fun setTipSelection(key: String, index: Int) {
        tipKey.value = key
        tipIndex.value = index
        checkVipTip()
    }

    // 计划列表可见状态
    val planVisible = mutableStateOf(false)
    // 加载状态
    val loading = mutableStateOf(false)
    // 加载失败状态
    val loadFailed = mutableStateOf(false)
    /**
     * Kid id that the popup check targets, set by bindHomeData. While it is blank, checkVipTip
     * uses the user provider's kidIdState instead.
     */
    val popupKidId = mutableStateOf("")
    // VIP 弹窗检查完成标记
    val vipTipDone = mutableStateOf(false)

    // 已完成弹窗检查的孩子
    private val finishedPopupKids = mutableSetOf<String>()

    // 正在请求弹窗信息的孩子
    private val pendingPopupKids = mutableSetOf<String>()
    // 等待展示的 VIP 免费弹窗
    private val pendingVipTip = mutableStateOf<PendingVipTipDialog?>(null)
    /**
     * derivedStateOf notifies readers only when the boolean flips, not when the popup payload
     * itself is replaced.
     */
    val hasPendingVipTip: State<Boolean> = derivedStateOf { pendingVipTip.value != null }

    /**
     * Does nothing when no dialog is waiting.
     */
    fun showPendingVipTip() {
        pendingVipTip.value?.let { pending ->
            pendingVipTip.value = null
            // pendingVipTip is cleared before the dialog is shown, so a second call or a
            // recomposition cannot show the same dialog twice.
            showVipFreeCampaignPopup(
                kidId = pending.kidId,
                popupData = pending.popupData
            )
        }
    }

    // 查询当前孩子的 VIP 免费弹窗，每个孩子只查询一次
    private fun checkVipTip() {
        // For example, with popupKidId blank and kidIdState "12", the target is "12". If "12" is
        // neither finished nor pending, it is marked pending and one request is sent.
        val value = popupKidId.value
        val targetKidId = if (value.isBlank()) Interfaces.getUserProvider().kidIdState.value else value
        // A blank target or a kid already checked skips the request and falls through to set
        // vipTipDone, so the UI does not wait for nothing.
        if (targetKidId.isNotBlank() && !finishedPopupKids.contains(targetKidId)) {
            // A request for this kid is already in flight, and its callback will set vipTipDone.
            if (pendingPopupKids.contains(targetKidId)) return
            pendingPopupKids.add(targetKidId)

            // The tag is both the request path and the key under which the call is stored in
            // RetrofitUtil.calls.
            val tag = "api/app/v1/vip/free-campaign/popup"
            // needToken makes the 1001, 103 and 105 branches below reset the user state. parseData
            // chooses whether the raw JSON of data is also kept.
            val needToken = true
            val parseData = false
            // The kid id and popup position are posted as the request body parameters.
            val params = mapOf("kidId" to targetKidId, "popupPosition" to 1)

            // Handles the outcome: it moves the kid from pending to finished whether the request
            // succeeded or not, so a failed check is not retried for that kid in this view model.
            // A dialog is queued only for a success with data whose showPopup is true and whose
            // popupType is neither null nor 0.
            val onResult: (NetWorkResponse<VipFreeCampaignPopupResponse?>) -> Unit = { netWorkResponse ->
                pendingPopupKids.remove(targetKidId)
                finishedPopupKids.add(targetKidId)
                val popupResponse = netWorkResponse.data
                if (netWorkResponse.isSuccess() && popupResponse != null && popupResponse.showPopup == true &&
                    popupResponse.popupType != null && popupResponse.popupType != 0
                ) {
                    // For example, showPopup true with popupType 2 queues a dialog here. popupType
                    // 0 or null leaves pendingVipTip as it was, and vipTipDone is still set.
                    pendingVipTip.value = PendingVipTipDialog(targetKidId, popupResponse)
                }
                vipTipDone.value = true
            }

            // The call is registered under its tag before enqueueing. Both callbacks remove it
            // first, so the map holds it only while it is in flight.
            val call = RetrofitUtil.service.post(tag, params)
            RetrofitUtil.calls.put(tag, call)
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    RetrofitUtil.calls?.remove(tag)
                    // isSuccessful means an HTTP 2xx status. Other statuses go to the else branch,
                    // which reports the HTTP code as the error code.
                    if (response.isSuccessful) {
                        val body = response.body()
                        // A 2xx response without a body is reported as failure code -1000 with the
                        // generic message.
                        if (body == null) {
                            onResult(
                                NetWorkResponse<VipFreeCampaignPopupResponse?>(
                                    code = "-1000",
                                    msg = getString2(R.string.a),
                                    status = NetWorkStatus.Failure
                                )
                            )
                            return
                        }
                        // Both values stay empty until data is found. The catch uses them, so an
                        // exception after that point reports the server's code and message instead
                        // of -1001.
                        var errorMsg: String? = ""
                        var errorCode: String? = ""
                        try {
                            // OkHttp's string() reads and closes the body, which can be consumed
                            // only once, so the text is kept for the raw-JSON branch.
                            val bodyString = body.string()
                            val gson = Gson()
                            // The first parse is untyped. data holds Gson's generic map or list
                            // form and is converted to the typed class further down.
                            val res = gson.fromJson(bodyString, NetWorkResponse::class.java)
                            // The server date is stored before the code checks, so it is recorded
                            // for error codes too.
                            ServerDateStore.setServerDate(res.serverDate)
                            Logger.error("-----", "---tag:::$tag---code::::${res.code}")

                            // 处理特殊错误码
                            when {
                                // Code 1001 resets the user state first and then reports failure
                                // with the server's message.
                                res.code == "1001" -> {
                                    if (needToken) {
                                        Interfaces.getUserProvider().resetState()
                                    }
                                    onResult(
                                        NetWorkResponse<VipFreeCampaignPopupResponse?>(
                                            code = res.code,
                                            msg = res.msg ?: "",
                                            status = NetWorkStatus.Failure,
                                            serverDate = res.serverDate
                                        )
                                    )
                                }

                                (res.code == "103" || res.code == "105") && tag != "api/app/v1/user/signIn" -> {
                                    // Codes 103 and 105 report failure first and reset the user
                                    // state afterwards. The sign-in exclusion cannot match,
                                    // because this tag is fixed to the popup path.
                                    onResult(
                                        NetWorkResponse<VipFreeCampaignPopupResponse?>(
                                            code = res.code,
                                            msg = res.msg ?: "",
                                            status = NetWorkStatus.Failure,
                                            serverDate = res.serverDate
                                        )
                                    )
                                    if (needToken) {
                                        Interfaces.getUserProvider().resetState()
                                    }
                                }

                                // Code 2007 notifies the provider of an expired token before
                                // reporting failure.
                                res.code == "2007" -> {
                                    Interfaces.getUserProvider().onTokenExpired()
                                    onResult(
                                        NetWorkResponse<VipFreeCampaignPopupResponse?>(
                                            code = "2007",
                                            msg = res.msg ?: "",
                                            status = NetWorkStatus.Failure,
                                            serverDate = res.serverDate
                                        )
                                    )
                                }

                                else -> {
                                    // 正常处理响应数据
                                    res.extra?.let { extra ->
                                        if (extra.type == "badge" && (extra.data as? Collection<MedalBean>)?.isNotEmpty() == true) {
                                            // A non-empty badge extra replaces the provider's
                                            // medal list and then notifies its listeners. This
                                            // happens before the data is handled, and on this path
                                            // only.
                                            Interfaces.getUserProvider().medals.clear()
                                            Interfaces.getUserProvider().medals.addAll(extra.data!!).also {
                                                Interfaces.getUserProvider().notifyMedalsChanged()
                                            }
                                        }
                                    }

                                    // The data is present, so its code and message are saved for
                                    // the catch before parsing can throw.
                                    val data = res.data
                                    if (data != null) {
                                        errorMsg = res.msg
                                        errorCode = res.code
                                        // TypeToken keeps the generic type information that Gson
                                        // needs to build the typed class.
                                        val dataType = object : TypeToken<VipFreeCampaignPopupResponse>() {}.type
                                        // Converts Gson's generic map to the typed response by
                                        // writing it back to JSON and reading it again. A null
                                        // result throws on !!, and the catch reports it with the
                                        // saved server code.
                                        val parsedData = gson.fromJson<VipFreeCampaignPopupResponse>(
                                            gson.toJson(data),
                                            dataType
                                        )!!
                                        if (parseData) {
                                            val jsonObject = JsonParser.parseString(bodyString).asJsonObject
                                            val element = jsonObject.get("data")
                                            // The original data element is kept as a string:
                                            // objects and arrays as JSON text, primitives as their
                                            // text, and JSON null as an empty string.
                                            val dataOriginal = when {
                                                element.isJsonObject -> Gson().toJson(element.asJsonObject)
                                                element.isJsonArray -> Gson().toJson(element.asJsonArray)
                                                element.isJsonPrimitive -> element.asString
                                                element.isJsonNull -> ""
                                                else -> ""
                                            }
                                            // 构造新的 NetWorkResponse，保留原始JSON
                                            onResult(
                                                NetWorkResponse<VipFreeCampaignPopupResponse?>(
                                                    code = res.code ?: "-1000",
                                                    msg = res.msg ?: "",
                                                    data = parsedData,
                                                    rawData = dataOriginal,
                                                    status = NetWorkStatus.Success,
                                                    serverDate = res.serverDate
                                                )
                                            )
                                        } else {
                                            // This is the usual success path: typed data without
                                            // rawData.
                                            onResult(
                                                NetWorkResponse<VipFreeCampaignPopupResponse?>(
                                                    code = res.code ?: "-1000",
                                                    msg = res.msg ?: "",
                                                    data = parsedData,
                                                    status = NetWorkStatus.Success,
                                                    serverDate = res.serverDate
                                                )
                                            )
                                        }
                                    } else {
                                        // A normal code without data is reported as success with
                                        // null data. onResult treats this as no popup and still
                                        // marks the kid finished.
                                        onResult(
                                            NetWorkResponse<VipFreeCampaignPopupResponse?>(
                                                code = res.code ?: "-1000",
                                                msg = res.msg ?: "",
                                                status = NetWorkStatus.Success,
                                                serverDate = res.serverDate
                                            )
                                        )
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Catches parse errors and exceptions thrown by the branches above.
                            Logger.error("RetrofitUtil", e.message ?: "")
                            onResult(
                                NetWorkResponse<VipFreeCampaignPopupResponse?>(
                                    code = if (errorCode.isNullOrEmpty()) "-1001" else errorCode,
                                    msg = if (errorMsg.isNullOrEmpty()) getString2(R.string.a) else errorMsg,
                                    status = NetWorkStatus.Failure
                                )
                            )
                        }
                    } else {
                        // For example, an HTTP 500 reports code "500" with the HTTP status
                        // message.
                        onResult(
                            NetWorkResponse<VipFreeCampaignPopupResponse?>(
                                code = response.code().toString(),
                                msg = response.message() ?: "",
                                status = NetWorkStatus.Failure
                            )
                        )
                    }
                }

                // Network errors and cancelled calls end here and are reported as -1000 with the
                // generic message.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    RetrofitUtil.calls?.remove(tag)
                    onResult(
                        NetWorkResponse<VipFreeCampaignPopupResponse?>(
                            code = "-1000",
                            msg = getString2(R.string.a),
                            status = NetWorkStatus.Failure
                        )
                    )
                }
            })
            // Skips the vipTipDone write below, because the callback sets it when the result
            // arrives.
            return
        }
        // Reached when there is nothing to request, so the UI can stop waiting for the popup
        // check.
        vipTipDone.value = true
    }

    // 孩子切换相关状态
    val selectedChild:MutableState<ChildInfo?> = mutableStateOf(null)
    /**
     * True from the start of switchChild. cancelChildSwitch sets it back to false.
     */
    val switchingChild:MutableState<Boolean> = mutableStateOf(false)
    /**
     * Set false when a switch starts. cancelChildSwitch sets it true again.
     */
    val childReady:MutableState<Boolean> = mutableStateOf(false)
    /**
     * Turns true once the 2 s minimum has passed; the bind follows 600 ms later.
     */
    val childDelayDone:MutableState<Boolean> = mutableStateOf(false) // 延迟完成标记

    // 加载子项列表
    private fun loadChildren() {
        // Rebuilds children from the provider's list. A null list leaves it empty.
        children.clear()
        val c = Interfaces.getUserProvider().getChildList()
        c?.forEach { children.add(it) }
    }

    /**
     * Cancelling stops the coroutine at its next suspension, so the bind, the default-child update
     * and the children reload do not run if the switch was still fetching or waiting.
     */
    fun cancelChildSwitch() {
        childSwitchJob?.cancel()
        switchingChild.value = false
        // childReady is set true here so the UI can leave the switching state without new data.
        childReady.value = true
        selectedChild.value = null
    }

    /**
     * A tap on the kid already bound returns at once. Otherwise any running switch is cancelled
     * and replaced.
     */
    fun switchChild(child: ChildInfo) {
        if (child.kidId == kidId) return
        childSwitchJob?.cancel()
        childSwitchJob = viewModelScope.launch {
            // Taken before the fetch, so the time spent on the network counts toward the 2 s
            // minimum.
            val startTime = System.currentTimeMillis()

            switchingChild.value = true
            childReady.value = false
            childDelayDone.value = false
            selectedChild.value = child

            // This is the same id as child.kidId, read back from the state that was just set.
            val targetKidId = selectedChild.value!!.kidId

            // Suspends until the callback resumes with data or null. Cancelling the job ends the
            // wait.
            val fetchedData = fetchKidHomeData(targetKidId)

            // 计算剩余时间，确保切换遮罩整体至少展示 2s
            val elapsed = System.currentTimeMillis() - startTime
            // For example, a fetch of 700 ms leaves 1300 ms of delay. A fetch of 2500 ms gives
            // -500, so there is no delay.
            val remaining = 2000 - elapsed
            if (remaining > 0) {
                delay(remaining)
            }

            // 标记延迟完成
            childDelayDone.value = true

            // 再等待 600ms
            delay(600)

            // 根据结果更新界面状态
            if (fetchedData != null) {
                // bindHomeData sets kidId to the new child, so a later switch to the same child
                // returns early.
                bindHomeData(fetchedData)
            } else {
                // The previous data stays bound and loadFailed is raised. The default child is
                // still changed below.
                loadFailed.value = true
            }


            // 更新默认孩子
            Interfaces.getUserProvider().setDefaultChild(child)
            // Reloads the list after the provider's default child has changed.
            loadChildren()
        }
    }

    /**
     * 获取指定孩子的首页数据（用于孩子切换）
     */
    suspend fun fetchKidHomeData(kidId: String): HomeDataResponse? = suspendCancellableCoroutine { cont ->
        val tag = "api/app/v1/page/index2"
        // Same flag meanings as in checkVipTip.
        val needToken = true
        val parseData = false
        val params = mapOf("kidId" to kidId)

        // Resumes with data only for a success with non-null data. Failure codes, HTTP errors,
        // missing bodies and exceptions resume with null.
        val onResult: (NetWorkResponse<HomeDataResponse?>) -> Unit = { netWorkResponse ->
            if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                // The data was null-checked in the condition, so !! cannot throw here.
                cont.resume(netWorkResponse.data!!)
            } else {
                cont.resume(null)
            }
        }

        val call = RetrofitUtil.service.post(tag, params)
        // This registers the same tag as fetchHomeData, so the map holds whichever index call was
        // put last.
        RetrofitUtil.calls.put(tag, call)

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Removes the finished call before any handling.
                RetrofitUtil.calls?.remove(tag)
                if (response.isSuccessful) {
                    val body = response.body()
                    // A 2xx response without a body resumes with null.
                    if (body == null) {
                        onResult(
                            NetWorkResponse<HomeDataResponse?>(
                                code = "-1000",
                                msg = getString2(R.string.a),
                                status = NetWorkStatus.Failure
                            )
                        )
                        return
                    }
                    // Saved once data is found, as in checkVipTip, so the catch can report the
                    // server's values.
                    var errorMsg: String? = ""
                    var errorCode: String? = ""
                    try {
                        // The body can be read only once, so its text is kept for the raw-JSON
                        // branch.
                        val bodyString = body.string()
                        val gson = Gson()
                        // Untyped first parse; data is converted to HomeDataResponse below.
                        val res = gson.fromJson(bodyString, NetWorkResponse::class.java)
                        // The server date is recorded before any code check.
                        ServerDateStore.setServerDate(res.serverDate)
                        Logger.error("-----","---tag:::$tag---code::::${res.code}")

                        // 处理特殊错误码
                        when {
                            // 1001 resets the user state and resumes with null.
                            res.code == "1001" -> {
                                if (needToken) {
                                    Interfaces.getUserProvider().resetState()
                                }
                                onResult(
                                    NetWorkResponse<HomeDataResponse?>(
                                        code = res.code,
                                        msg = res.msg ?: "",
                                        status = NetWorkStatus.Failure,
                                        serverDate = res.serverDate
                                    )
                                )
                            }

                            (res.code == "103" || res.code == "105") && tag != "api/app/v1/user/signIn" -> {
                                // 103 and 105 resume with null first and then reset the user
                                // state.
                                onResult(
                                    NetWorkResponse<HomeDataResponse?>(
                                        code = res.code,
                                        msg = res.msg ?: "",
                                        status = NetWorkStatus.Failure,
                                        serverDate = res.serverDate
                                    )
                                )
                                if (needToken) {
                                    Interfaces.getUserProvider().resetState()
                                }
                            }

                            // 2007 marks the token expired and resumes with null.
                            res.code == "2007" -> {
                                Interfaces.getUserProvider().onTokenExpired()
                                onResult(
                                    NetWorkResponse<HomeDataResponse?>(
                                        code = "2007",
                                        msg = res.msg ?: "",
                                        status = NetWorkStatus.Failure,
                                        serverDate = res.serverDate
                                    )
                                )
                            }

                            else -> {
                                // 正常处理响应数据
                                res.extra?.let { extra ->
                                    if (extra.type == "badge" && (extra.data as? Collection<MedalBean>)?.isNotEmpty() == true) {
                                        // A non-empty badge list replaces the provider's medals
                                        // and notifies listeners.
                                        Interfaces.getUserProvider().medals.clear()
                                        Interfaces.getUserProvider().medals.addAll(extra.data!!).also {
                                            Interfaces.getUserProvider().notifyMedalsChanged()
                                        }
                                    }
                                }

                                // Only data that is present is parsed into HomeDataResponse.
                                val data = res.data
                                if (data != null) {
                                    errorMsg = res.msg
                                    errorCode = res.code
                                    val dataType = object : TypeToken<HomeDataResponse>() {}.type
                                    // Re-parses the generic map into the typed response. A null
                                    // result throws and the catch resumes with null.
                                    val parsedData = gson.fromJson<HomeDataResponse>(gson.toJson(data), dataType)!!
                                    if (parseData) {
                                        val jsonObject = JsonParser.parseString(bodyString).asJsonObject
                                        val element = jsonObject.get("data")
                                        val dataOriginal = when {
                                            element.isJsonObject -> Gson().toJson(element.asJsonObject)
                                            element.isJsonArray -> Gson().toJson(element.asJsonArray)
                                            element.isJsonPrimitive -> element.asString
                                            element.isJsonNull -> ""
                                            else -> ""
                                        }
                                        // 构造新的 NetWorkResponse，保留原始JSON
                                        onResult(
                                            NetWorkResponse<HomeDataResponse?>(
                                                code = res.code ?: "-1000",
                                                msg = res.msg ?: "",
                                                data = parsedData,
                                                rawData = dataOriginal,
                                                status = NetWorkStatus.Success,
                                                serverDate = res.serverDate
                                            )
                                        )
                                    } else {
                                        onResult(
                                            NetWorkResponse<HomeDataResponse?>(
                                                code = res.code ?: "-1000",
                                                msg = res.msg ?: "",
                                                data = parsedData,
                                                status = NetWorkStatus.Success,
                                                serverDate = res.serverDate
                                            )
                                        )
                                    }
                                } else {
                                    // A success without data resumes with null, so switchChild
                                    // treats it as a failed load.
                                    onResult(
                                        NetWorkResponse<HomeDataResponse?>(
                                            code = res.code ?: "-1000",
                                            msg = res.msg ?: "",
                                            status = NetWorkStatus.Success,
                                            serverDate = res.serverDate
                                        )
                                    )
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception in the handling resumes with null through the failure
                        // response.
                        Logger.error("RetrofitUtil", e.message ?: "")
                        onResult(
                            NetWorkResponse<HomeDataResponse?>(
                                code = if (errorCode.isNullOrEmpty()) "-1001" else errorCode,
                                msg = if (errorMsg.isNullOrEmpty()) getString2(R.string.a) else errorMsg,
                                status = NetWorkStatus.Failure
                            )
                        )
                    }
                } else {
                    // HTTP errors resume with null.
                    onResult(
                        NetWorkResponse<HomeDataResponse?>(
                            code = response.code().toString(),
                            msg = response.message() ?: "",
                            status = NetWorkStatus.Failure
                        )
                    )
                }
            }

            // Network errors and cancelled calls resume with null.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                RetrofitUtil.calls?.remove(tag)
                onResult(
                    NetWorkResponse<HomeDataResponse?>(
                        code = "-1000",
                        msg = getString2(R.string.a),
                        status = NetWorkStatus.Failure
                    )
                )
            }
        })
    }

    // 首页列表
    val listItems = mutableStateListOf<HomeListItem>()
    /**
     * Header cards, rebuilt by updateCardItems on each bind.
     */
    val cardItems = mutableStateListOf<HomeCardItemBean>()
    /**
     * Looks up the card whose buildCardKey matches tipKey and passes its current index, together
     * with the clamped target index, to rotate.
     */
    private fun updateCardItems(newItems: List<HomeCardItemBean>) {
        val rotated = newItems.toMutableList()
        val key = tipKey.value
        val index = tipIndex.value
        if (key != null && rotated.isNotEmpty()) {
            val currentIndex = rotated.indexOfFirst { it.buildCardKey() == key }
            // If the remembered card is not in the new list, the server order is kept.
            if (currentIndex >= 0) {
                // Clamps a stale position to the new list. For example, index 7 with 4 cards
                // becomes 3, and -1 becomes 0.
                val safeIndex = index.coerceIn(0, rotated.lastIndex)
                val rotatedList = rotated.rotate(currentIndex, safeIndex)
                rotated.clear()
                rotated.addAll(rotatedList)
            }
        }

        // Clear and addAll are applied in one mutable snapshot, so readers see the old list or the
        // new one, not an empty list between them.
        Snapshot.withMutableSnapshot {
            cardItems.clear()
            cardItems.addAll(rotated)
        }
    }

    // 孩子列表（切换孩子）
    val children = mutableStateListOf<ChildInfo>()

    // 加载数据（支持静默后台加载）
     fun fetchHomeData(showLoading: Boolean = false) {
        // Returns while a visible load is running. Silent loads do not set loading, so they never
        // block a later call.
        if (loading.value) return

        // Reset so the UI waits for the popup check that bindHomeData starts. The failure path
        // sets it back to true.
        vipTipDone.value = false
        if (showLoading) {
            loading.value = true
        }
        val needToken = true
        val parseData = false

        val tag = "api/app/v1/page/index2"
        // The kid id is read from the provider at call time, not from the bound kidId.
        val params = mapOf("kidId" to Interfaces.getUserProvider().kidIdState.value)

        // Success with data binds the data and clears loadFailed. Anything else raises loadFailed
        // and ends the popup wait. loading is cleared in both cases.
        val onResult: (NetWorkResponse<HomeDataResponse?>) -> Unit = { netWorkResponse ->
            if (netWorkResponse.isSuccess() && netWorkResponse.data != null) {
                // The data was null-checked in the condition, so !! cannot throw here.
                bindHomeData(netWorkResponse.data!!)
                loadFailed.value = false
            } else {
                loadFailed.value = true
                vipTipDone.value = true
            }
            loading.value = false
        }

        // Same tag and path as fetchKidHomeData.
        val call = RetrofitUtil.service.post(tag, params)
        RetrofitUtil.calls.put(tag, call)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Removes the finished call before any handling.
                RetrofitUtil.calls?.remove(tag)
                if (response.isSuccessful) {
                    val body = response.body()
                    // A 2xx response without a body counts as a failed load.
                    if (body == null) {
                        onResult(
                            NetWorkResponse<HomeDataResponse?>(
                                code = "-1000",
                                msg = getString2(R.string.a),
                                status = NetWorkStatus.Failure
                            )
                        )
                        return
                    }
                    // Saved once data is found, so the catch can report the server's values.
                    var errorMsg: String? = ""
                    var errorCode: String? = ""
                    try {
                        // The text is read once and kept for the optional raw-JSON branch.
                        val bodyString = body.string()
                        val gson = Gson()
                        // Untyped first parse; data is converted to HomeDataResponse below.
                        val res = gson.fromJson(bodyString, NetWorkResponse::class.java)
                        // The server date is recorded before any code check.
                        ServerDateStore.setServerDate(res.serverDate)
                        Logger.error("-----", "---tag:::$tag---code::::${res.code}")

                        // 处理特殊错误码
                        when {
                            // 1001 resets the user state and then reports a failed load.
                            res.code == "1001" -> {
                                if (needToken) {
                                    Interfaces.getUserProvider().resetState()
                                }
                                onResult(
                                    NetWorkResponse<HomeDataResponse?>(
                                        code = res.code,
                                        msg = res.msg ?: "",
                                        status = NetWorkStatus.Failure,
                                        serverDate = res.serverDate
                                    )
                                )
                            }

                            (res.code == "103" || res.code == "105") && tag != "api/app/v1/user/signIn" -> {
                                // 103 and 105 report the failed load first and then reset the user
                                // state.
                                onResult(
                                    NetWorkResponse<HomeDataResponse?>(
                                        code = res.code,
                                        msg = res.msg ?: "",
                                        status = NetWorkStatus.Failure,
                                        serverDate = res.serverDate
                                    )
                                )
                                if (needToken) {
                                    Interfaces.getUserProvider().resetState()
                                }
                            }

                            // 2007 notifies the provider of the expired token and then reports a
                            // failed load.
                            res.code == "2007" -> {
                                Interfaces.getUserProvider().onTokenExpired()
                                onResult(
                                    NetWorkResponse<HomeDataResponse?>(
                                        code = "2007",
                                        msg = res.msg ?: "",
                                        status = NetWorkStatus.Failure,
                                        serverDate = res.serverDate
                                    )
                                )
                            }

                            else -> {
                                // 正常处理响应数据
                                res.extra?.let { extra ->
                                    if (extra.type == "badge" && (extra.data as? Collection<MedalBean>)?.isNotEmpty() == true) {
                                        // A non-empty badge list replaces the provider's medals
                                        // and notifies listeners.
                                        Interfaces.getUserProvider().medals.clear()
                                        Interfaces.getUserProvider().medals.addAll(extra.data!!).also {
                                            Interfaces.getUserProvider().notifyMedalsChanged()
                                        }
                                    }
                                }

                                // Only data that is present is converted to the typed response.
                                val data = res.data
                                if (data != null) {
                                    errorMsg = res.msg
                                    errorCode = res.code
                                    val dataType =
                                        object : TypeToken<HomeDataResponse>() {}.type
                                    // The JSON round trip turns Gson's generic map into
                                    // HomeDataResponse. A null result throws on !! and is reported
                                    // by the catch.
                                    val parsedData =
                                        gson.fromJson<HomeDataResponse>(
                                            gson.toJson(data),
                                            dataType
                                        )!!
                                    if (parseData) {
                                        val jsonObject =
                                            JsonParser.parseString(bodyString).asJsonObject
                                        val element = jsonObject.get("data")
                                        val dataOriginal = when {
                                            element.isJsonObject -> Gson().toJson(element.asJsonObject)
                                            element.isJsonArray -> Gson().toJson(element.asJsonArray)
                                            element.isJsonPrimitive -> element.asString
                                            element.isJsonNull -> ""
                                            else -> ""
                                        }
                                        // 构造新的 NetWorkResponse，保留原始JSON
                                        onResult(
                                            NetWorkResponse<HomeDataResponse?>(
                                                code = res.code ?: "-1000",
                                                msg = res.msg ?: "",
                                                data = parsedData,
                                                rawData = dataOriginal,
                                                status = NetWorkStatus.Success,
                                                serverDate = res.serverDate
                                            )
                                        )
                                    } else {
                                        onResult(
                                            NetWorkResponse<HomeDataResponse?>(
                                                code = res.code ?: "-1000",
                                                msg = res.msg ?: "",
                                                data = parsedData,
                                                status = NetWorkStatus.Success,
                                                serverDate = res.serverDate
                                            )
                                        )
                                    }
                                } else {
                                    // A success without data still counts as a failed load,
                                    // because onResult needs non-null data.
                                    onResult(
                                        NetWorkResponse<HomeDataResponse?>(
                                            code = res.code ?: "-1000",
                                            msg = res.msg ?: "",
                                            status = NetWorkStatus.Success,
                                            serverDate = res.serverDate
                                        )
                                    )
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception in the handling is reported as a failed load.
                        Logger.error("RetrofitUtil", e.message ?: "")
                        onResult(
                            NetWorkResponse<HomeDataResponse?>(
                                code = if (errorCode.isNullOrEmpty()) "-1001" else errorCode,
                                msg = if (errorMsg.isNullOrEmpty()) getString2(R.string.a) else errorMsg,
                                status = NetWorkStatus.Failure
                            )
                        )
                    }
                } else {
                    // HTTP errors report the status code and message.
                    onResult(
                        NetWorkResponse<HomeDataResponse?>(
                            code = response.code().toString(),
                            msg = response.message() ?: "",
                            status = NetWorkStatus.Failure
                        )
                    )
                }
            }

            // Network errors and cancelled calls report -1000.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                RetrofitUtil.calls?.remove(tag)
                onResult(
                    NetWorkResponse<HomeDataResponse?>(
                        code = "-1000",
                        msg = getString2(R.string.a),
                        status = NetWorkStatus.Failure
                    )
                )
            }
        })
        // Runs right after enqueueing, not after the response, so children reflect the provider's
        // list at call time.
        loadChildren()
    }

    // 绑定列表数据
    private fun bindHomeData(data: HomeDataResponse) {

        // 更新孩子信息
        kidId = data.kidId
        // Points the popup check at the kid whose data was just bound.
        popupKidId.value = data.kidId
        nickname.value = data.nickname ?: ""
        avatarUrl.value = data.avatarUrl ?: ""
        // A missing grade becomes 0, which keeps it apart from the -1 start value.
        grade.intValue = data.grade ?: 0
        gradeText.value = data.gradeText ?: ""
        continueDays.intValue = data.continueDays ?: 0
        contractCount.intValue = data.contractCount ?: 0

        // A null tipsText keeps the old tips and does not restart the bubble.
        data.tipsText?.let {
            tips.clear()
            tips.addAll(it)
            // Shows a new random tip on each bind that carries tips.
            startTipRotation()

        }

        // 解析卡片区数据
        updateCardItems(data.headerCards ?: emptyList())

        // 处理“待开始”数据
        val homeItems = mutableListOf<HomeListItem>()

        // The Header is the first item of every list built here.
        homeItems.add(HomeListItem(HomeListItemType.Header))
        // Builds the to-do plan items. Each bean's progress state is set before it is wrapped.
        data.toStart?.let {
            homeItems.addAll(it.map { bean ->
                bean.progressText().value = bean.progress ?: ""
                // Mirrors the bean's practiced flag into its today-done state.
                bean.isDoneToday().value = bean.practiced
                // True only for non-empty progress text. Null progress gives false.
                bean.hasProgress().value = bean.progress?.isNotEmpty() ?: false
                HomeListItem(
                    HomeListItemType.PlanItem,
                    planItemData = bean,
                )
            })
        }
        // The practiced section and its label are added only when the practiced list has items.
        if (!data.practiced.isNullOrEmpty()) {
            homeItems.add(
                HomeListItem(
                    HomeListItemType.Label,
                    content = getString2(Res.R.string.K1)
                )
            )
            homeItems.addAll(data.practiced.map { bean ->
                bean.progressText().value = bean.progress ?: ""
                bean.isDoneToday().value = bean.practiced
                bean.hasProgress().value = bean.progress?.isNotEmpty() ?: false
                // Only practiced items carry the mistake card.
                HomeListItem(
                    HomeListItemType.PlanItem,
                    planItemData = bean,
                    mistakeCard = data.mistakeCard
                )
            })
        }
        // Contract and Spacer are the last two items of every list built here.
        homeItems.add(HomeListItem(HomeListItemType.Contract))
        homeItems.add(HomeListItem(HomeListItemType.Spacer))

        // The swap is applied in one snapshot, so the list is never seen empty between clear and
        // addAll.
        Snapshot.withMutableSnapshot {
            listItems.clear()
            listItems.addAll(homeItems)
        }

        // Runs after the list is in place, now that popupKidId points at this kid.
        checkVipTip()
    }

    /** A tap on the kid's avatar shows a tip bubble. */
    fun onAvatarClick() = startTipRotation()

    /**
     * Does nothing when there are no tips. Otherwise it restarts the bubble with a new random tip
     * and image.
     */
    fun startTipRotation() {
        if (tips.isNotEmpty()) {
            // Stops the previous hide timer so it cannot hide the new tip early.
            tipJob?.cancel()

            // Hides the bubble before changing its content, so a bubble that is already visible is
            // shown again.
            tipVisible.value = false
            tipText.value = tips.random()
            // nextInt(5) returns 0 to 4, so each of the five images has the same chance.
            tipImage.intValue = when (Random.nextInt(5)) {
                0 -> com.tortetra.muhome.R.mipmap.a
                1 -> com.tortetra.muhome.R.mipmap.b
                2 -> com.tortetra.muhome.R.mipmap.c
                3 -> com.tortetra.muhome.R.mipmap.d
                4 -> com.tortetra.muhome.R.mipmap.e
                else -> com.tortetra.muhome.R.mipmap.a
            }

            // Shows the bubble at once and hides it after 5 s unless a newer rotation cancels this
            // job first.
            tipJob = viewModelScope.launch {
                tipVisible.value = true   // 立刻显示
                delay(5000)
                tipVisible.value = false
            }
            tipJob?.start()
        }
    }

    /**
     * Refreshes cached books on every tenth app start. For example, a count of 20 continues and 23
     * returns.
     */
    fun refreshCachedBooks() {
        val count = SPParamsUtil.getAppStartCount()
        if (count % 10 != 0) return
        Logger.error("-----","-------------updateCachedBooks")
        viewModelScope.launch {
            // Waits a minute before starting. The wait ends if the view model is cleared.
            delay(60 * 1000) // 延迟1分钟
            val all = SPParamsUtil.getAllPrefKeys()
            // Keys of the form book_<kid>_<subject> are refreshed. For example, "book_12_3" splits
            // into three parts and calls getBooks(12, 3, 0).
            all.forEach { key ->
                if (key.startsWith("book_")) {
                    val parts = key.split("_")
                    if (parts.size == 3) {
                        // Parts that are not numbers become 0 and are skipped by the check below,
                        // so "book_x_3" is ignored.
                        val kidId = parts[1].toIntOrNull() ?: 0
                        val subjectId = parts[2].toIntOrNull() ?: 0
                        if (kidId > 0 && subjectId > 0) {
                            BookManager.getBooks(kidId, subjectId, 0)
                        }
                    }
                }
            }
        }
    }
}
