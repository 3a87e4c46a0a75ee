/*
 * Keeps the Compose state for editing one kid's profile (nickname, grade, sex and city) and sends
 * each edit through Interfaces.userProvider. At construction it copies the kid's record from the
 * provider into the state holders and applies cached check options. If the grade or area list is
 * still missing, it fetches the options over the network with a 30-second limit and writes them
 * back to the cache. Each submit method builds a full parameter map, with the unchanged fields
 * beside the edited one, and goes through editKidInfo, which allows one update at a time via
 * loading and reloads the kid's fields on success. Back actions compare the pending value with the
 * stored one and either raise a prompt or close the editor.
 */
package com.drarevik.shm.parent.ui.settings.kideidt

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.tortetra.base.loadCheckOptions
import com.tortetra.base.saveCheckOptions
import com.tortetra.base.model.CheckOptionsData
import com.tortetra.base.model.KVBean
import com.tortetra.base.util.SPParamsUtil
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import kotlin.coroutines.resume

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Holds the kid edit page state, loads the check options and submits kid info edits. */
class KidEditViewModel(
    internal val kidId: String,
    showGradeEdit: Boolean = false
) : ViewModel() {

    /**
     * Includes this instance's identity hash, so each view model files its options call under its
     * own key in RetrofitUtil.callMap and cancels only that call.
     */
    private val requestTag: String = "kidEditOptions@${System.identityHashCode(this)}"

    // region 基础信息状态
    val nicknameState = mutableStateOf("")

    val dateState = mutableStateOf("2025年7月25日")

    /**
     * Grade label taken as is from the kid record by loadChildInfo.
     */
    val gradeTextState = mutableStateOf("")

    /**
     * Province and city names joined by two spaces, built in loadChildInfo.
     */
    val regionTextState = mutableStateOf("")
    // endregion 基础信息状态

    // region 编辑状态机
    val gradeState = mutableIntStateOf(0)

    val avatarUrlState = mutableStateOf("")

    /**
     * Stays 1 until loadChildInfo finds the kid and copies its sex.
     */
    val sexState = mutableIntStateOf(1)

    /**
     * True while editKidInfo runs; it drops further updates and makes checkCityPicker ignore back
     * presses.
     */
    val loading = mutableStateOf(false)

    val nicknameDialogShown = mutableStateOf(false)

    /**
     * Draft text of the nickname dialog; loadChildInfo resets it to the stored nickname with the
     * cursor at the end, and it is only sent when non-empty and different from nicknameState.
     */
    val nicknameInput = mutableStateOf(TextFieldValue(""))

    /**
     * Set by checkNicknameChange when the draft differs, so the page can prompt before the edit is
     * discarded.
     */
    val nicknameDirty = mutableStateOf(false)

    val cityPickerVisible = mutableStateOf(false)

    /**
     * Raised by checkCityPicker instead of closing the picker; the same state is exposed as
     * errorDialogVisible.
     */
    val cityTipVisible = mutableStateOf(false)

    val cityEditState = KidCityEditState()

    val gradeDialogVisible = mutableStateOf(false)

    val selectedGrade = mutableIntStateOf(0)

    /**
     * Position of selectedGrade inside gradeOptions, clamped to 0 when the key is not in the list.
     */
    val selectedGradeIndex = mutableIntStateOf(0)

    val confirmDialogVisible = mutableStateOf(false)

    val gradeConfirmVisible = mutableStateOf(false)

    val gradeOptions = mutableStateListOf<KVBean>()
    // endregion 编辑状态机

    var checkOptions: CheckOptionsData? = null

    /**
     * Order matters: loadChildInfo fills gradeState before showGradeEdit copies it into
     * selectedGrade, and loadInitialOptions runs first so cached grades are present when the index
     * is looked up.
     */
    init {
        loadChildInfo()
        loadInitialOptions()
        if (showGradeEdit) this.showGradeEdit()
        // Posts the kid-viewed report each time a view model is built; the response is ignored.
        reportKidView()
    }

    // region 选项加载
    fun getKidId(): String = kidId

    // The names the edit pages use for the states and actions here.
    val avatarUrl get() = avatarUrlState
    val gender get() = sexState
    val gradeName get() = gradeTextState
    val cityName get() = regionTextState
    val gradeEditShown get() = gradeDialogVisible
    val cityEditShown get() = cityPickerVisible
    /**
     * errorDialogVisible reads the same state as cityTipVisible, so both names always show the
     * same value.
     */
    val errorDialogVisible get() = cityTipVisible

    fun refresh() = loadChildInfo()
    fun onGradeBack() = checkGradeChange()
    fun onNicknameBack() = checkNicknameChange()
    fun openCityEdit() = restoreCityFromChild()
    fun openGradeEdit() = showGradeEdit()
    fun saveGrade() = submitGradeEdit()
    fun saveNickname() = submitNicknameEdit()
    fun updateGender(sex: Int) = submitSexEdit(sex)

    /**
     * Replaces grades and areas from x, and a null grade list leaves gradeOptions empty. The index
     * is found by key: with keys [1, 2, 3] and selectedGrade 3 it becomes 2, and a missing key
     * gives -1, which is clamped to 0.
     */
    fun applyCheckOptions(x: CheckOptionsData) {
        checkOptions = x
        gradeOptions.clear()
        gradeOptions.addAll(x.grade ?: emptyList())
        val selectedIndex = gradeOptions.indexOfFirst { it.key == selectedGrade.intValue }
        selectedGradeIndex.intValue = selectedIndex.coerceAtLeast(0)
        cityEditState.areaSelection.setAreas(x.area.orEmpty())
    }

    fun loadInitialOptions() {
        // A failing cache read is treated like no cache at all.
        val cached = runCatching { loadCheckOptions() }.getOrNull()
        if (cached != null) applyCheckOptions(cached)

        // Fetches when either the area list or the grade list is still missing, even if the other
        // one came from the cache.
        if (!cityEditState.areaSelection.hasAreas || checkOptions?.grade.isNullOrEmpty()) {
            retryCityOptions()
        }
    }

    fun retryCityOptions() {
        // Only one fetch runs at a time; calls made while it is active are ignored.
        if (cityRetryJob?.isActive == true) return
        cityRetryJob = viewModelScope.launch {
            try {
                // On timeout withTimeout throws a cancellation exception, which ends the coroutine
                // without applying anything.
                val result = withTimeout(30_000) {
                    checkOptionsSuspend()
                }
                // A null result, from a failed request or a response without data, leaves the
                // current options and the cache as they were.
                if (result != null) {
                    applyCheckOptions(result)
                    // Saved after applying, so the next loadInitialOptions can skip the network.
                    saveCheckOptions(result)
                }
            } finally {
            }
        }
    }

    private var cityRetryJob: Job? = null
    // endregion 选项加载

    fun loadChildInfo() {
        // Returns without touching state when the provider has no list or the kid is absent, so
        // fields keep their earlier or default values.
        val children = Interfaces.userProvider.getKidList() ?: return
        val child = children.find { it.kidId == kidId } ?: return
        nicknameState.value = child.nickname ?: ""
        nicknameInput.value = TextFieldValue(nicknameState.value, selection = TextRange(nicknameState.value.length))
        gradeState.intValue = child.grade
        gradeTextState.value = child.gradeText ?: ""
        // Blank parts are dropped: provinceName " P " and cityName null give "P", and both set
        // give "P  C".
        regionTextState.value = listOf(child.provinceName, child.cityName)
            .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
            .joinToString("  ")
        avatarUrlState.value = child.avatarUrl ?: ""
        sexState.intValue = child.sex
    }

    fun checkGradeChange() {
        // A changed grade raises the confirmation; an unchanged one just closes the dialog.
        if (selectedGrade.intValue != gradeState.intValue) {
            gradeConfirmVisible.value = true
        } else {
            gradeDialogVisible.value = false
        }
    }

    fun checkNicknameChange() {
        // An empty draft counts as no change, so closing with a cleared field does not prompt.
        if (nicknameInput.value.text.isNotEmpty() && nicknameInput.value.text != nicknameState.value) {
            nicknameDirty.value = true
        } else {
            nicknameDialogShown.value = false
        }
    }

    fun checkCityPicker() {
        // Back presses are ignored while an update is in flight.
        if (loading.value) return
        // When the city state reports a savable change, the tip is shown instead of closing the
        // picker.
        if (cityEditState.canSave) {
            cityTipVisible.value = true
        } else {
            cityPickerVisible.value = false
        }
    }

    fun restoreCityFromChild() {
        val current = Interfaces.userProvider.getKidList()?.find { it.kidId == kidId } ?: return
        // Resets the picker to the kid's saved codes on each opening, so an unsaved earlier pick
        // does not carry over.
        cityEditState.updateSelection(current.provinceCode, current.cityCode)
        cityTipVisible.value = false
        cityPickerVisible.value = true
        // Opening the picker without an area list starts a fetch.
        if (!cityEditState.areaSelection.hasAreas) retryCityOptions()
    }

    fun submitCityEdit() {
        // A null result means there is nothing to send; the other profile fields go along so the
        // request carries the full profile.
        val params = cityEditState.buildRequestParams(
            kidId = kidId,
            nickname = nicknameState.value,
            sex = sexState.intValue,
            grade = gradeState.intValue
        ) ?: return
        // Captured before the request, so the values written into the kid list are the ones that
        // were sent.
        val province = cityEditState.areaSelection.selectedProvince!!
        val city = cityEditState.areaSelection.selectedCity!!
        // editKidInfo already reloads before this runs; the list is patched here with the new
        // codes and names, and the second loadChildInfo shows them.
        editKidInfo(params) {
            val kids = Interfaces.userProvider.getKidList()
            if (kids != null) {
                val kid = kids.find { it.kidId == kidId }
                if (kid != null) {
                    kid.provinceCode = province.code
                    kid.provinceName = province.name
                    kid.cityCode = city.code
                    kid.cityName = city.name
                }
                Interfaces.userProvider.setKidList(kids)
            }
            loadChildInfo()
            cityPickerVisible.value = false
        }
    }

    fun showGradeEdit() {
        // The dialog always starts from the stored grade, and the index is found in the same way
        // as in applyCheckOptions.
        selectedGrade.intValue = gradeState.intValue
        selectedGradeIndex.intValue = gradeOptions.indexOfFirst { it.key == selectedGrade.intValue }.coerceAtLeast(0)
        gradeDialogVisible.value = true
    }

    fun submitGradeEdit() {
        // With no change, nothing is sent and the dialog stays open.
        if (selectedGrade.intValue != gradeState.intValue) {
            val params = mapOf(
                "kidId" to kidId,
                "grade" to selectedGrade.intValue,
                "sex" to sexState.intValue,
                "nickname" to nicknameState.value
            )
            editKidInfo(params) {
                gradeDialogVisible.value = false
                // After a grade change, the unchecked questions kept for this kid in SPParamsUtil
                // are cleared.
                SPParamsUtil.clearUncheckedQuestions(kidId)
            }
        }
    }

    fun submitNicknameEdit() {
        // Same test as checkNicknameChange, so the prompt and the save agree on what counts as an
        // edit.
        if (nicknameInput.value.text.isNotEmpty() && nicknameInput.value.text != nicknameState.value) {
            val params = mapOf(
                "kidId" to kidId,
                "nickname" to nicknameInput.value.text,
                "grade" to gradeState.intValue,
                "sex" to sexState.intValue
            )
            editKidInfo(params) { nicknameDialogShown.value = false }
        }
    }

    fun submitSexEdit(sexToSet: Int) {
        if (sexState.intValue != sexToSet) {
            val params = mapOf(
                "kidId" to kidId,
                "sex" to sexToSet,
                "grade" to gradeState.intValue,
                "nickname" to nicknameState.value
            )
            // No follow-up is needed: editKidInfo's loadChildInfo refreshes sexState from the
            // provider on success.
            editKidInfo(params) { }
        }
    }

    fun reportKidView() {
        // The URL doubles as the tag; auth codes are handled and the raw data is not kept.
        postBody(
            "api/app/v1/vip/free-campaign/kid-viewed",
            mapOf(),
            "api/app/v1/vip/free-campaign/kid-viewed",
            true,
            false
        ) {}
    }

    private suspend fun checkOptionsSuspend(): CheckOptionsData? {
        // Turns the callback into a suspend call that resumes with the data on success and null
        // otherwise. The isActive check stops a resume after cancellation, and cancellation, for
        // example by withTimeout, cancels the call filed under requestTag.
        return suspendCancellableCoroutine { cont ->
            postBody("api/app/v1/enums/common/list", mapOf(), requestTag, true, false) { response ->
                if (cont.isActive) {
                    cont.resume(if (response.isSuccess) response.data else null)
                }
            }
            cont.invokeOnCancellation {
                RetrofitUtil.cancel(requestTag)
            }
        }
    }

    /**
     * Posts [params] to [url], keeps the call under [tag] until it finishes and hands the
     * parsed response to [onResult].
     */
    private fun postBody(
        url: String,
        params: Map<String, Any>,
        tag: String,
        handleAuth: Boolean,
        keepRawData: Boolean,
        onResult: (NetWorkResponse<CheckOptionsData>) -> Unit
    ) {
        // The call is filed before enqueue so RetrofitUtil.cancel can find it while it is in
        // flight; both callbacks remove it.
        val call = RetrofitUtil.apiService.post(url, params)
        RetrofitUtil.callMap[tag] = call
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                RetrofitUtil.callMap?.remove(tag)
                // A transport failure yields code "-1000" with a message from string resources.
                onResult(NetWorkResponse("-1000", getString2(R.string.a), status = NetWorkStatus.Failure))
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                RetrofitUtil.callMap?.remove(tag)
                // A non-2xx reply passes the HTTP status on as the code.
                if (!response.isSuccessful) {
                    onResult(
                        NetWorkResponse(
                            response.code().toString(),
                            response.message() ?: "",
                            status = NetWorkStatus.Failure
                        )
                    )
                    return
                }
                val body = response.body()
                if (body == null) {
                    onResult(NetWorkResponse("-1000", getString2(R.string.a), status = NetWorkStatus.Failure))
                    return
                }
                // These stay empty unless result.data is present, so the catch below falls back to
                // "-1001" and the resource message when parsing fails early.
                var errorMsg: String? = ""
                var errorCode: String? = ""
                try {
                    val json = body.string()
                    val gson = Gson()
                    val result = gson.fromJson(json, NetWorkResponse::class.java)
                    // The server date is updated from every parsed body before any code is
                    // checked.
                    ServerDateStore.update(result.serverDate)
                    Logger.log("-----", "---tag:::$tag---code::::${result.code}")
                    // For "1001", login expiry is signalled only when handleAuth is set, and a
                    // failure with the server message follows.
                    if (result.code == "1001") {
                        if (handleAuth) {
                            Interfaces.userProvider.onLoginExpired()
                        }
                        onResult(
                            NetWorkResponse(
                                result.code,
                                result.msg ?: "",
                                null,
                                status = NetWorkStatus.Failure,
                                serverDate = result.serverDate
                            )
                        )
                        return
                    }
                    // "103" and "105" are failures except under the sign-in tag; here onResult
                    // runs before onLoginExpired, the reverse of the "1001" branch.
                    if ((result.code == "103" || result.code == "105") && tag != "api/app/v1/user/signIn") {
                        onResult(
                            NetWorkResponse(
                                result.code,
                                result.msg ?: "",
                                null,
                                status = NetWorkStatus.Failure,
                                serverDate = result.serverDate
                            )
                        )
                        if (handleAuth) {
                            Interfaces.userProvider.onLoginExpired()
                        }
                        return
                    }
                    // For "2007" the provider is notified whatever handleAuth is, before the
                    // failure is returned.
                    if (result.code == "2007") {
                        Interfaces.userProvider.onStatus2007()
                        onResult(
                            NetWorkResponse(
                                "2007",
                                result.msg ?: "",
                                null,
                                status = NetWorkStatus.Failure,
                                serverDate = result.serverDate
                            )
                        )
                        return
                    }
                    // A non-empty badge extra replaces the provider's new-medal list and shows it;
                    // processing then goes on as normal.
                    if (result.extra != null && result.extra?.type == "badge") {
                        val medals = result.extra?.data
                        if (!medals.isNullOrEmpty()) {
                            Interfaces.userProvider.getNewMedals().clear()
                            Interfaces.userProvider.getNewMedals().addAll(result.extra?.data!!)
                            Interfaces.userProvider.showNewMedals()
                        }
                    }
                    if (result.data != null) {
                        errorMsg = result.msg
                        errorCode = result.code
                        val type = object : TypeToken<CheckOptionsData>() {}.type
                        // The first parse used the raw NetWorkResponse class, which leaves data in
                        // a generic form; serialising it again and parsing with the TypeToken
                        // yields CheckOptionsData.
                        val data = gson.fromJson<CheckOptionsData>(gson.toJson(result.data), type)!!
                        if (keepRawData) {
                            // Pulls "data" out of the body as text: objects and arrays are
                            // serialised again, primitives come as their string and JSON null
                            // becomes empty.
                            val element = JsonParser.parseString(json).asJsonObject.get("data")
                            val rawData = when {
                                element.isJsonObject -> Gson().toJson(element.asJsonObject)
                                element.isJsonArray -> Gson().toJson(element.asJsonArray)
                                element.isJsonPrimitive -> element.asString
                                element.isJsonNull -> ""
                                else -> ""
                            }
                            onResult(
                                NetWorkResponse(
                                    result.code ?: "-1000",
                                    result.msg ?: "",
                                    data,
                                    rawData = rawData,
                                    status = NetWorkStatus.Success,
                                    serverDate = result.serverDate
                                )
                            )
                            return
                        }
                        onResult(
                            NetWorkResponse(
                                result.code ?: "-1000",
                                result.msg ?: "",
                                data,
                                status = NetWorkStatus.Success,
                                serverDate = result.serverDate
                            )
                        )
                        return
                    }
                    // A body without data still counts as success with null data, which
                    // checkOptionsSuspend turns into a null result.
                    onResult(
                        NetWorkResponse(
                            result.code ?: "-1000",
                            result.msg ?: "",
                            null,
                            status = NetWorkStatus.Success,
                            serverDate = result.serverDate
                        )
                    )
                } catch (e: Exception) {
                    // Any parse or handling error ends as a failure instead of escaping the
                    // callback.
                    Logger.log("RetrofitUtil", e.message ?: "")
                    onResult(
                        NetWorkResponse(
                            if (errorCode.isNullOrEmpty()) "-1001" else errorCode,
                            if (errorMsg.isNullOrEmpty()) getString2(R.string.a) else errorMsg,
                            status = NetWorkStatus.Failure
                        )
                    )
                }
            }
        })
    }

    private fun editKidInfo(params: Map<String, Any>, afterSuccess: () -> Unit) {
        // A second update while one runs is dropped, not queued.
        if (loading.value) return
        loading.value = true
        viewModelScope.launch {
            try {
                // On success the kid's fields are reloaded before afterSuccess runs, and a short
                // text from string resources is shown; on false, a different text.
                val success = Interfaces.userProvider.updateUserInfo(params)
                if (success) {
                    loadChildInfo()
                    afterSuccess()
                    getString2(Res.R.string.bd).showShortAppText()
                } else {
                    getString2(Res.R.string.fe).showShortAppText()
                }
            } finally {
                // Runs even if updateUserInfo throws or the coroutine is cancelled, so loading
                // never stays stuck at true.
                loading.value = false
            }
        }
    }
}
