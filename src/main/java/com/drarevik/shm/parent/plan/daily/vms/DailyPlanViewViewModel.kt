/*
 * Holds the screen state for viewing and editing one subject's regular daily practice plan, and
 * talks to three plan endpoints: query, update and status. Construction builds the slider points
 * and then starts a query with the page-level loading flag; the query's result is handed to
 * GetDailyPlanInfoCallback together with this view model. Saving posts a parameter map built from
 * the state fields, and pausing or resuming posts a status flag. Both writes read the raw response
 * body themselves, map it into a NetWorkResponse and branch on its isSuccess. The submitting,
 * fetching and pageLoading flags are shared by all three calls, so only one write runs at a time
 * and no query starts while any of these flags is set.
 */
package com.drarevik.shm.parent.plan.daily.vms

import Res.R

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import com.tortetra.base.model.CategoryType
import com.tortetra.base.views.CustomSeekBarPoint
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.network.R as NetworkR

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * category picks the subject the plan belongs to and which extra keys buildUpdateParams sends;
 * onlyEdit decides whether a successful save, or a successful pause, moves to the "home" route.
 */
class DailyPlanViewViewModel(
    val category: CategoryType,
    val onlyEdit: Boolean,
) : ViewModel() {
    /**
     * Set when a query starts with showPageLoading; while it is true, getDailyPlanInfo returns at
     * once.
     */
    val pageLoading = mutableStateOf(false)
    val refreshing = mutableStateOf(false)
    val initialized = mutableStateOf(false)
    /**
     * Busy flag shared by changeDailyPlanStatus and updateDailyPlan, and each of them returns at
     * once while it is set. getDailyPlanInfo also raises it when asked for showLoading, and
     * refuses to start while it is set.
     */
    val submitting = mutableStateOf(false)
    /**
     * Raised at the start of every query and checked by getDailyPlanInfo, so a second query cannot
     * start while it is set.
     */
    val fetching = mutableStateOf(false)
    /**
     * Cleared when a save comes back as a success outside onlyEdit mode.
     */
    val flowActive = mutableStateOf(false)
    /**
     * Set by markPendingSave and read-and-cleared by consumePendingSave.
     */
    val pendingSave = mutableStateOf(false)
    val syncToOtherSubjects = mutableStateOf(false)
    /**
     * For CHINESE, sent both as settingType and as dictationMode inside chineseConfig; starts at
     * 2.
     */
    val settingType = mutableIntStateOf(2)
    val hasUnsavedChanges = mutableStateOf(false)
    val errorVisible = mutableStateOf(false)
    val dialogVisible = mutableStateOf(false)
    val inputText = mutableStateOf("")
    val selectedIndex = mutableIntStateOf(0)
    val dailyProblemCount = mutableIntStateOf(0)
    val sliderProgress = mutableIntStateOf(0)
    val titleText = mutableStateOf("")
    val pageIndex = mutableIntStateOf(1)
    /**
     * Fixed list of seven entries with ids 1 to 7, each built from two string resources when the
     * view model is created.
     */
    val weekItems = mutableStateListOf<WeekItem>().also {
        it.add(WeekItem(1, getString2(R.string.m3), getString2(R.string.l3)))
        it.add(WeekItem(2, getString2(R.string.Me), getString2(R.string.Le)))
        it.add(WeekItem(3, getString2(R.string.bh), getString2(R.string.ah)))
        it.add(WeekItem(4, getString2(R.string.pe), getString2(R.string.oe)))
        it.add(WeekItem(5, getString2(R.string.t1), getString2(R.string.s1)))
        it.add(WeekItem(6, getString2(R.string.sb), getString2(R.string.rb)))
        it.add(WeekItem(7, getString2(R.string.he), getString2(R.string.ge)))
    }
    /**
     * Day ids sent as practiceDays. toggleDay adds and removes them but refuses to remove the last
     * one, so the list can only be empty if it starts that way.
     */
    val practiceDays = mutableStateListOf<Int>()
    val selectedCount = mutableIntStateOf(0)

    /**
     * Rebuilt from scratch by buildSeekBarPoints; each point holds a position in 0..1, its value
     * and a label.
     */
    val seekBarPoints = mutableStateListOf<CustomSeekBarPoint>()
    val difficultyIndex = mutableIntStateOf(0)

    /**
     * Text of the English new-words limit. buildUpdateParams parses it to an Int, and
     * updateDailyPlan refuses to save when isNullOrBlankText holds for it.
     */
    val maxNewWordsInput = mutableStateOf(TextFieldValue("1"))
    val enablePinyinStudy = mutableStateOf(true)
    val enableRadical = mutableStateOf(true)
    val enableStroke = mutableStateOf(true)
    val enablePoetryRecite = mutableStateOf(true)
    val enablePoetryAuthorSelect = mutableStateOf(true)
    val enableSchoolPoetry = mutableStateOf(true)
    val flashcardMode = mutableIntStateOf(1)
    val scopeLevel = mutableIntStateOf(0)
    /**
     * Sent only when scopeLevel is 0; any other scope sends an empty list in its place.
     */
    var excludeOptions = mutableStateListOf<Int>()
    var enabledCategories = mutableStateListOf<String>()

    /**
     * The default slider points are built first. The first query then starts with the page-level
     * loading flag instead of the submitting flag.
     */
    init {
        buildSeekBarPoints(getSeekBarOptions())
        getDailyPlanInfo(showLoading = false, showPageLoading = true)
    }

    fun markPendingSave() {
        pendingSave.value = true
    }

    fun onSaveClick() {
        updateDailyPlan()
    }

    /**
     * Adds a day id if it is absent and removes it otherwise. Example: with [1, 3], toggling 3
     * leaves [1]; toggling 1 after that shows the N6 text and keeps [1].
     */
    fun toggleDay(id: Int) {
        if (practiceDays.contains(id)) {
            if (practiceDays.size == 1) {
                showShortAppText(getString2(R.string.N6))
                return
            }
            // removeIf drops every copy of the id, not only the first one.
            practiceDays.removeIf { v -> v == id }
        } else {
            practiceDays.add(id)
        }
    }

    /** Loads the saved plan again; showLoading covers the page while it loads. */
    fun refresh(showLoading: Boolean = false) = getDailyPlanInfo(showPageLoading = showLoading)

    /**
     * Pausing sends status 0 and resuming sends status 1; see changeDailyPlanStatus.
     */
    fun pausePlan() = changeDailyPlanStatus(true)

    fun resumePlan() = changeDailyPlanStatus(false)

    /**
     * Returns the Chinese-only switches as a map, or null for any other subject; buildUpdateParams
     * stores that result under chineseConfig.
     */
    fun buildChineseConfig(): Map<String, Any>? = when (category) {
        CategoryType.CHINESE -> mapOf(
            "dictationMode" to settingType.intValue,
            "enableStroke" to enableStroke.value,
            "enableRadical" to enableRadical.value,
            "enablePinyinStudy" to enablePinyinStudy.value,
            "enablePoetryRecite" to enablePoetryRecite.value,
            "enablePoetryAuthorSelect" to enablePoetryAuthorSelect.value,
            "enableSchoolPoetry" to enableSchoolPoetry.value
        )

        else -> null
    }

    /**
     * Builds the body for the update call. kidId, subject, practiceDays and dailyProblemCount are
     * always sent, and subject-specific keys are added after them; MATH and any other subject send
     * only those four. toMap returns a read-only copy of the map.
     */
    fun buildUpdateParams(): Map<String, Any?> = mutableMapOf<String, Any?>().apply {
        this["kidId"] = Interfaces.getUserProvider().getKidId().value
        this["subject"] = category.value
        this["practiceDays"] = practiceDays
        this["dailyProblemCount"] = dailyProblemCount.intValue
        when (category) {
            CategoryType.CHINESE -> {
                this["settingType"] = settingType.intValue
                this["chineseConfig"] = buildChineseConfig()
            }

            CategoryType.ENGLISH -> {
                this["syncToOtherSubjects"] = syncToOtherSubjects.value
                // Text that is not a number becomes 0: "12" sends 12, while "1a" sends 0.
                this["maxNewWords"] = maxNewWordsInput.value.text.toIntOrNull() ?: 0
                this["flashcardMode"] = flashcardMode.intValue
                this["scopeLevel"] = scopeLevel.intValue
                // Example: scopeLevel 0 with [2, 5] sends [2, 5]; scopeLevel 1 sends [] whatever
                // the list holds.
                this["excludeOptions"] = if (scopeLevel.intValue == 0) excludeOptions else emptyList()
                // toList sends a snapshot of the categories rather than the state list itself.
                this["enabledCategories"] = enabledCategories.toList()
            }

            else -> {}
        }
    }.toMap()

    /**
     * A switch is off only when the config holds an explicit false; a null field, like a null
     * config, leaves the switch on. Example: enableStroke = null gives true, and false gives
     * false.
     */
    fun applyChineseConfig(config: ChineseConfigBean?) {
        if (config != null) {
            enablePinyinStudy.value = config.enablePinyinStudy != false
            enableStroke.value = config.enableStroke != false
            enableRadical.value = config.enableRadical != false
            enablePoetryRecite.value = config.enablePoetryRecite != false
            enablePoetryAuthorSelect.value = config.enablePoetryAuthorSelect != false
            enableSchoolPoetry.value = config.enableSchoolPoetry != false
        } else {
            enablePinyinStudy.value = true
            enableStroke.value = true
            enableRadical.value = true
            enablePoetryRecite.value = true
            enablePoetryAuthorSelect.value = true
            enableSchoolPoetry.value = true
        }
    }

    /**
     * Posts the pause or resume flag, and on every outcome clears submitting before acting on the
     * result. The order matters: getDailyPlanInfo returns early while submitting is set, so the
     * reload that follows a success would otherwise never run.
     */
    fun changeDailyPlanStatus(isToPause: Boolean) {
        if (submitting.value) return
        submitting.value = true
        // status is 0 for a pause and 1 for a resume.
        val call = RetrofitUtil.getApiService().post("api/app/v1/plan/regular/status", mapOf("kidId" to Interfaces.getUserProvider().getKidId().value, "subject" to category.value, "status" to if (isToPause == false) 1 else 0))
        // The call is kept in RetrofitUtil's call map under its path while it is in flight, and is
        // removed in both onResponse and onFailure.
        RetrofitUtil.getCallMap()["api/app/v1/plan/regular/status"] = call
        call.enqueue(object : Callback<ResponseBody> {
            // Checks the HTTP outcome first. A 2xx response goes on to body parsing; any other
            // response is reported with its HTTP status code as the result code.
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                RetrofitUtil.getCallMap()?.remove("api/app/v1/plan/regular/status")
                val apiTag = "api/app/v1/plan/regular/status"
                val showMsg = true
                var useMsg = ""
                var useCode = ""
                val isParseData = false
                if (response.isSuccessful) {
                    // The let block always yields Unit, even after return@let, so the run block
                    // below fires only when body() is null.
                    response.body()?.let { body ->
                        try {
                            // The body stream is read once into resStr, and every later parse
                            // works from that string.
                            val resStr = body.string()
                            val gson = Gson()
                            // Any parse problem here ends in the catch below, including a null
                            // result for an empty body.
                            val responseBody = gson.fromJson(resStr, NetWorkResponse::class.java)
                            // The server date is stored before any code check, so error responses
                            // update it too.
                            ServerDateStore.setServerDate(responseBody.serverDate)
                            Logger.error("-----", "---tag:::" + apiTag + "---code::::" + responseBody.code)
                            // Code 1001 first reports the expiry to the user provider. It is then
                            // turned into a Failure result whose message is the server's msg, or
                            // empty.
                            if (responseBody.code == "1001") {
                                if (showMsg) {
                                    Interfaces.getUserProvider().onLoginExpired()
                                }
                                val responseResult = NetWorkResponse<String>(
                                    responseBody.code, responseBody.msg ?: "", null, null, null, null, NetWorkStatus.Failure, responseBody.serverDate
                                )
                                submitting.value = false
                                // On a success result the plan reloads without any loading flag,
                                // the e0 text is shown, and a pause in onlyEdit mode moves to the
                                // home route. On any other result the result's message is shown,
                                // or the fe text when that message is empty.
                                if (responseResult.isSuccess) {
                                    getDailyPlanInfo(showLoading = false, showPageLoading = false)
                                    showShortAppText(getString2(R.string.e0))
                                    if (isToPause && onlyEdit) {
                                        ZNavigator.navigateTo("home")
                                    }
                                } else {
                                    showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                                }
                                // return@let leaves only this lambda, which skips the remaining
                                // code checks.
                                return@let
                            } else if ((responseBody.code == "103" || responseBody.code == "105") &&
                                apiTag != "api/app/v1/user/signIn") {
                                // Codes 103 and 105 take the same Failure path, but here the
                                // expiry callback runs after the message is shown rather than
                                // before it.
                                val responseResult = NetWorkResponse<String>(
                                    responseBody.code, responseBody.msg ?: "", null, null, null, null, NetWorkStatus.Failure, responseBody.serverDate
                                )
                                submitting.value = false
                                if (responseResult.isSuccess) {
                                    getDailyPlanInfo(showLoading = false, showPageLoading = false)
                                    showShortAppText(getString2(R.string.e0))
                                    if (isToPause && onlyEdit) {
                                        ZNavigator.navigateTo("home")
                                    }
                                } else {
                                    showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                                }
                                if (showMsg) {
                                    Interfaces.getUserProvider().onLoginExpired()
                                }
                                return@let
                            }
                            // Code 2007 calls onAccountDenied, then reports a Failure result
                            // carrying that code.
                            if (responseBody.code == "2007") {
                                Interfaces.getUserProvider().onAccountDenied()
                                val responseResult = NetWorkResponse<String>(
                                    "2007", responseBody.msg ?: "", null, null, null, null, NetWorkStatus.Failure, responseBody.serverDate
                                )
                                submitting.value = false
                                if (responseResult.isSuccess) {
                                    getDailyPlanInfo(showLoading = false, showPageLoading = false)
                                    showShortAppText(getString2(R.string.e0))
                                    if (isToPause && onlyEdit) {
                                        ZNavigator.navigateTo("home")
                                    }
                                } else {
                                    showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                                }
                                return@let
                            }
                            // A badge extra with a non-empty list replaces the provider's whole
                            // medal list and then calls notifyMedalsChanged. An empty or missing
                            // list leaves the medals unchanged.
                            responseBody.extra?.let {
                                if (it.type == "badge") {
                                    if (!it.data.isNullOrEmpty()) {
                                        Interfaces.getUserProvider().getMedalList().clear()
                                        Interfaces.getUserProvider().getMedalList().addAll(it.data!!)
                                        Interfaces.getUserProvider().notifyMedalsChanged()
                                    }
                                }
                            }
                            // Missing data becomes a Success-status result carrying the server's
                            // code, or -1000 when the code is null; isSuccess then decides which
                            // outcome runs.
                            if (responseBody.data == null) {
                                val responseResult = NetWorkResponse<String>(
                                    responseBody.code ?: "-1000", responseBody.msg ?: "", null, null, null, null, NetWorkStatus.Success, responseBody.serverDate
                                )
                                submitting.value = false
                                if (responseResult.isSuccess) {
                                    getDailyPlanInfo(showLoading = false, showPageLoading = false)
                                    showShortAppText(getString2(R.string.e0))
                                    if (isToPause && onlyEdit) {
                                        ZNavigator.navigateTo("home")
                                    }
                                } else {
                                    showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                                }
                                return@let
                            }
                            // The code and message are only recorded from here on. The catch can
                            // therefore report them only for failures in the data conversion
                            // below, and earlier failures fall back to -1001.
                            useMsg = responseBody.msg
                            useCode = responseBody.code
                            // data is round-tripped through Gson as an untyped value; a null
                            // result makes !! throw into the catch.
                            val data =
                                gson.fromJson<Any?>(gson.toJson(responseBody.data), object : TypeToken<Any?>() {}.type)!!
                            if (isParseData) {
                                val element = JsonParser.parseString(resStr).asJsonObject.get("data")
                                val useStr = when {
                                    element.isJsonObject -> Gson().toJson(element.asJsonObject)
                                    element.isJsonArray -> Gson().toJson(element.asJsonArray)
                                    element.isJsonPrimitive -> element.asString
                                    element.isJsonNull -> ""
                                    else -> ""
                                }
                                val responseResult =
                                    NetWorkResponse(responseBody.code ?: "-1000", responseBody.msg ?: "", data, null, null, useStr, NetWorkStatus.Success, responseBody.serverDate)
                                submitting.value = false
                                if (responseResult.isSuccess) {
                                    getDailyPlanInfo(showLoading = false, showPageLoading = false)
                                    showShortAppText(getString2(R.string.e0))
                                    if (isToPause && onlyEdit) {
                                        ZNavigator.navigateTo("home")
                                    }
                                } else {
                                    showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                                }
                            } else {
                                // The result keeps the converted data and a Success status with
                                // the server's code.
                                val responseResult = NetWorkResponse(
                                    responseBody.code ?: "-1000", responseBody.msg ?: "", data, null, null, null, NetWorkStatus.Success, responseBody.serverDate
                                )
                                submitting.value = false
                                if (responseResult.isSuccess) {
                                    getDailyPlanInfo(showLoading = false, showPageLoading = false)
                                    showShortAppText(getString2(R.string.e0))
                                    if (isToPause && onlyEdit) {
                                        ZNavigator.navigateTo("home")
                                    }
                                } else {
                                    showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                                }
                            }
                        } catch (e: Exception) {
                            // Logs the exception message, then reports the recorded code and
                            // message when they were set. Otherwise it uses -1001 with the text
                            // from NetworkR.string.a.
                            Logger.error("RetrofitUtil", e.message ?: "")
                            val responseResult = NetWorkResponse<String>(
                                useCode.takeIf { it.isNotEmpty() } ?: "-1001", if (useMsg.isNotEmpty()) useMsg else getString2(NetworkR.string.a), null, null, null, null, NetWorkStatus.Failure, null
                            )
                            submitting.value = false
                            if (responseResult.isSuccess) {
                                getDailyPlanInfo(showLoading = false, showPageLoading = false)
                                showShortAppText(getString2(R.string.e0))
                                if (isToPause && onlyEdit) {
                                    ZNavigator.navigateTo("home")
                                }
                            } else {
                                showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                            }
                        }
                    } ?: run {
                        // Reached only when a 2xx response has a null body, and reported as -1000.
                        val responseResult = NetWorkResponse<String>(
                            "-1000", getString2(NetworkR.string.a), null, null, null, null, NetWorkStatus.Failure, null
                        )
                        submitting.value = false
                        if (responseResult.isSuccess) {
                            getDailyPlanInfo(showLoading = false, showPageLoading = false)
                            showShortAppText(getString2(R.string.e0))
                            if (isToPause && onlyEdit) {
                                ZNavigator.navigateTo("home")
                            }
                        } else {
                            showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                        }
                    }
                } else {
                    // A non-2xx response uses its HTTP status as the code, e.g. a 500 becomes
                    // "500", with the HTTP reason phrase as the message.
                    val responseResult = NetWorkResponse<String>(
                        "${response.code()}", response.message() ?: "", null, null, null, null, NetWorkStatus.Failure, null
                    )
                    submitting.value = false
                    if (responseResult.isSuccess) {
                        getDailyPlanInfo(showLoading = false, showPageLoading = false)
                        showShortAppText(getString2(R.string.e0))
                        if (isToPause && onlyEdit) {
                            ZNavigator.navigateTo("home")
                        }
                    } else {
                        showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                    }
                }
            }

            // Transport failures also drop the call from the map and report -1000 with the network
            // module's fallback text; the throwable itself is not used.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                RetrofitUtil.getCallMap()?.remove("api/app/v1/plan/regular/status")
                val responseResult = NetWorkResponse<String>(
                    "-1000", getString2(NetworkR.string.a), null, null, null, null, NetWorkStatus.Failure, null
                )
                submitting.value = false
                if (responseResult.isSuccess) {
                    getDailyPlanInfo(showLoading = false, showPageLoading = false)
                    showShortAppText(getString2(R.string.e0))
                    if (isToPause && onlyEdit) {
                        ZNavigator.navigateTo("home")
                    }
                } else {
                    showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                }
            }
        })
    }

    /**
     * Saves the edited plan through the update endpoint, using the map from buildUpdateParams. It
     * maps responses the same way changeDailyPlanStatus does. On a success result, however, it
     * either moves to the home route in onlyEdit mode or clears flowActive, and it does not reload
     * the plan.
     */
    fun updateDailyPlan() {
        if (submitting.value) return
        // English plans need a new-words limit before saving. This check runs before submitting is
        // raised, so a rejected save leaves the busy flag untouched.
        if (category == CategoryType.ENGLISH && maxNewWordsInput.value.text.isNullOrBlankText()) {
            showShortAppText(getString2(R.string.H5))
            return
        }
        submitting.value = true
        // buildUpdateParams is read at call time, so the request carries the state as it is at
        // this moment.
        val call = RetrofitUtil.getApiService().post("api/app/v1/plan/regular/update", buildUpdateParams())
        RetrofitUtil.getCallMap()["api/app/v1/plan/regular/update"] = call
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                RetrofitUtil.getCallMap()?.remove("api/app/v1/plan/regular/update")
                val apiTag = "api/app/v1/plan/regular/update"
                val showMsg = true
                var useMsg = ""
                var useCode = ""
                val isParseData = false
                if (response.isSuccessful) {
                    response.body()?.let { body ->
                        try {
                            val resStr = body.string()
                            val gson = Gson()
                            val responseBody = gson.fromJson(resStr, NetWorkResponse::class.java)
                            ServerDateStore.setServerDate(responseBody.serverDate)
                            Logger.error("-----", "---tag:::" + apiTag + "---code::::" + responseBody.code)
                            // Uses the same code handling as the status call: 1001 reports the
                            // expiry before the result, 103 and 105 report it after, and 2007
                            // calls onAccountDenied. Each branch clears submitting and leaves the
                            // lambda.
                            if (responseBody.code == "1001") {
                                if (showMsg) {
                                    Interfaces.getUserProvider().onLoginExpired()
                                }
                                val responseResult = NetWorkResponse<String>(
                                    responseBody.code, responseBody.msg ?: "", null, null, null, null, NetWorkStatus.Failure, responseBody.serverDate
                                )
                                submitting.value = false
                                // On a success result, onlyEdit moves to the home route and
                                // otherwise flowActive is cleared; the e0 text is shown in both
                                // cases. Any other result shows its message, or the fe text when
                                // that message is empty.
                                if (responseResult.isSuccess) {
                                    if (onlyEdit) {
                                        ZNavigator.navigateTo("home")
                                    } else {
                                        flowActive.value = false
                                    }
                                    showShortAppText(getString2(R.string.e0))
                                } else {
                                    showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                                }
                                return@let
                            } else if ((responseBody.code == "103" || responseBody.code == "105") &&
                                apiTag != "api/app/v1/user/signIn") {
                                val responseResult = NetWorkResponse<String>(
                                    responseBody.code, responseBody.msg ?: "", null, null, null, null, NetWorkStatus.Failure, responseBody.serverDate
                                )
                                submitting.value = false
                                if (responseResult.isSuccess) {
                                    if (onlyEdit) {
                                        ZNavigator.navigateTo("home")
                                    } else {
                                        flowActive.value = false
                                    }
                                    showShortAppText(getString2(R.string.e0))
                                } else {
                                    showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                                }
                                if (showMsg) {
                                    Interfaces.getUserProvider().onLoginExpired()
                                }
                                return@let
                            }
                            if (responseBody.code == "2007") {
                                Interfaces.getUserProvider().onAccountDenied()
                                val responseResult = NetWorkResponse<String>(
                                    "2007", responseBody.msg ?: "", null, null, null, null, NetWorkStatus.Failure, responseBody.serverDate
                                )
                                submitting.value = false
                                if (responseResult.isSuccess) {
                                    if (onlyEdit) {
                                        ZNavigator.navigateTo("home")
                                    } else {
                                        flowActive.value = false
                                    }
                                    showShortAppText(getString2(R.string.e0))
                                } else {
                                    showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                                }
                                return@let
                            }
                            // Badge extras update the provider's medal list here as well, before
                            // the data check.
                            responseBody.extra?.let {
                                if (it.type == "badge") {
                                    if (!it.data.isNullOrEmpty()) {
                                        Interfaces.getUserProvider().getMedalList().clear()
                                        Interfaces.getUserProvider().getMedalList().addAll(it.data!!)
                                        Interfaces.getUserProvider().notifyMedalsChanged()
                                    }
                                }
                            }
                            // As in the status call, missing data still forms a Success-status
                            // result with the server's code, or -1000.
                            if (responseBody.data == null) {
                                val responseResult = NetWorkResponse<String>(
                                    responseBody.code ?: "-1000", responseBody.msg ?: "", null, null, null, null, NetWorkStatus.Success, responseBody.serverDate
                                )
                                submitting.value = false
                                if (responseResult.isSuccess) {
                                    if (onlyEdit) {
                                        ZNavigator.navigateTo("home")
                                    } else {
                                        flowActive.value = false
                                    }
                                    showShortAppText(getString2(R.string.e0))
                                } else {
                                    showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                                }
                                return@let
                            }
                            // Recorded only now, so the catch shows the server's code and message
                            // only for failures during the data conversion.
                            useMsg = responseBody.msg
                            useCode = responseBody.code
                            val data =
                                gson.fromJson<Any?>(gson.toJson(responseBody.data), object : TypeToken<Any?>() {}.type)!!
                            if (isParseData) {
                                val element = JsonParser.parseString(resStr).asJsonObject.get("data")
                                val useStr = when {
                                    element.isJsonObject -> Gson().toJson(element.asJsonObject)
                                    element.isJsonArray -> Gson().toJson(element.asJsonArray)
                                    element.isJsonPrimitive -> element.asString
                                    element.isJsonNull -> ""
                                    else -> ""
                                }
                                val responseResult =
                                    NetWorkResponse(responseBody.code ?: "-1000", responseBody.msg ?: "", data, null, null, useStr, NetWorkStatus.Success, responseBody.serverDate)
                                submitting.value = false
                                if (responseResult.isSuccess) {
                                    if (onlyEdit) {
                                        ZNavigator.navigateTo("home")
                                    } else {
                                        flowActive.value = false
                                    }
                                    showShortAppText(getString2(R.string.e0))
                                } else {
                                    showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                                }
                            } else {
                                val responseResult = NetWorkResponse(
                                    responseBody.code ?: "-1000", responseBody.msg ?: "", data, null, null, null, NetWorkStatus.Success, responseBody.serverDate
                                )
                                submitting.value = false
                                if (responseResult.isSuccess) {
                                    if (onlyEdit) {
                                        ZNavigator.navigateTo("home")
                                    } else {
                                        flowActive.value = false
                                    }
                                    showShortAppText(getString2(R.string.e0))
                                } else {
                                    showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                                }
                            }
                        } catch (e: Exception) {
                            // Failures that happen before the code is recorded fall back to -1001
                            // and the network module's text.
                            Logger.error("RetrofitUtil", e.message ?: "")
                            val responseResult = NetWorkResponse<String>(
                                useCode.takeIf { it.isNotEmpty() } ?: "-1001", if (useMsg.isNotEmpty()) useMsg else getString2(NetworkR.string.a), null, null, null, null, NetWorkStatus.Failure, null
                            )
                            submitting.value = false
                            if (responseResult.isSuccess) {
                                if (onlyEdit) {
                                    ZNavigator.navigateTo("home")
                                } else {
                                    flowActive.value = false
                                }
                                showShortAppText(getString2(R.string.e0))
                            } else {
                                showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                            }
                        }
                    } ?: run {
                        // Only a 2xx response without a body reaches this branch.
                        val responseResult = NetWorkResponse<String>(
                            "-1000", getString2(NetworkR.string.a), null, null, null, null, NetWorkStatus.Failure, null
                        )
                        submitting.value = false
                        if (responseResult.isSuccess) {
                            if (onlyEdit) {
                                ZNavigator.navigateTo("home")
                            } else {
                                flowActive.value = false
                            }
                            showShortAppText(getString2(R.string.e0))
                        } else {
                            showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                        }
                    }
                } else {
                    // For a non-2xx response, the HTTP status becomes the result code, e.g. 404
                    // becomes "404".
                    val responseResult = NetWorkResponse<String>(
                        "${response.code()}", response.message() ?: "", null, null, null, null, NetWorkStatus.Failure, null
                    )
                    submitting.value = false
                    if (responseResult.isSuccess) {
                        if (onlyEdit) {
                            ZNavigator.navigateTo("home")
                        } else {
                            flowActive.value = false
                        }
                        showShortAppText(getString2(R.string.e0))
                    } else {
                        showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                    }
                }
            }

            // Network-level failures drop the call from the map and report -1000.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                RetrofitUtil.getCallMap()?.remove("api/app/v1/plan/regular/update")
                val responseResult = NetWorkResponse<String>(
                    "-1000", getString2(NetworkR.string.a), null, null, null, null, NetWorkStatus.Failure, null
                )
                submitting.value = false
                if (responseResult.isSuccess) {
                    if (onlyEdit) {
                        ZNavigator.navigateTo("home")
                    } else {
                        flowActive.value = false
                    }
                    showShortAppText(getString2(R.string.e0))
                } else {
                    showShortAppText(responseResult.msg?.takeIf { it.isNotEmpty() } ?: getString2(R.string.fe))
                }
            }
        })
    }

    /**
     * Read-and-clear: after markPendingSave, the first call returns true and every later call
     * returns false until the flag is set again.
     */
    fun consumePendingSave(): Boolean {
        val v = pendingSave.value
        pendingSave.value = false
        return v
    }

    /**
     * Slider stops: MATH uses 20 to 100 in steps of 20, and every other subject uses 10 to 50 in
     * steps of 10.
     */
    fun getSeekBarOptions(): List<Int> = if (category == CategoryType.MATH) {
        listOf(20, 40, 60, 80, 100)
    } else {
        listOf(10, 20, 30, 40, 50)
    }

    // Adds the given value to the default options, keeping them unique and ascending.
    fun updateSeekBarLimit(maxR: Int) {
        // A zero or negative value resets the points to the defaults. Example for a subject other
        // than MATH: 35 gives 10, 20, 30, 35, 40, 50, while 30 is already present and leaves five
        // points.
        if (maxR <= 0) {
            buildSeekBarPoints(getSeekBarOptions())
        } else {
            buildSeekBarPoints(
                (getSeekBarOptions() + maxR).distinct().sorted()
            )
        }
    }

    /**
     * Positions are spread evenly over 0..1 by index, not by value. Five options sit at 0, 0.25,
     * 0.5, 0.75 and 1, and six options sit at steps of 0.2. A single option sits at 0, which
     * avoids dividing by zero, and an empty list leaves no points.
     */
    fun buildSeekBarPoints(options: List<Int>) {
        seekBarPoints.clear()
        val lastIdx = options.size - 1
        options.forEachIndexed { idx, value ->
            seekBarPoints.add(
                CustomSeekBarPoint(
                    if (lastIdx > 0) idx.toFloat() / lastIdx else 0f,
                    value,
                    getString2(R.string.r7, value)
                )
            )
        }
    }

    /**
     * Queries the saved plan for the current kid and subject, and returns at once if a query, a
     * write or a page load is already running. showPageLoading takes precedence over showLoading;
     * with only showLoading set, the submitting flag is raised, which also blocks saves and status
     * changes. Example: refresh(true) raises pageLoading, while refresh() raises only fetching.
     */
    fun getDailyPlanInfo(showLoading: Boolean = false, showPageLoading: Boolean = false) {
        if (fetching.value || submitting.value || pageLoading.value) return
        fetching.value = true
        if (showPageLoading) {
            pageLoading.value = true
        } else if (showLoading) {
            submitting.value = true
        }
        val call = RetrofitUtil.getApiService().post(
            "api/app/v1/plan/regular/query",
            mapOf(
                "kidId" to Interfaces.getUserProvider().getKidId().value,
                "subject" to category.value
            )
        )
        // Registered in the call map under its path, like the other requests.
        RetrofitUtil.getCallMap()["api/app/v1/plan/regular/query"] = call
        // The result goes to GetDailyPlanInfoCallback, which receives this view model and the
        // showPageLoading choice.
        call.enqueue(
            GetDailyPlanInfoCallback(
                "api/app/v1/plan/regular/query",
                true,
                false,
                this,
                showPageLoading
            )
        )
    }
}
