/*
 * Loads a kid's weak words for one subject and time range, shows them as groups padded to
 * multiples of three, and acts on the groups whose indices are kept in selectedIndices: it can
 * request a practice session for them or print their words. Both network methods post the kid id,
 * categoryType.value and rangeState to a fixed endpoint, register the call in RetrofitUtil's call
 * map under that path, and decode the reply the same way. The server date is stored first, then
 * codes 1001, 103, 105 and 2007 go to the user provider, a badge extra replaces the medal list,
 * and any data is re-decoded into a typed result. The shared loading flag blocks a new request
 * while it is set and is cleared on every completion path. selectedIndices holds indices into
 * wordGroups, so printing reads whatever the last successful list load put there.
 */
package com.drarevik.pratices.ui.specail.weak

import Res.R
import android.app.Activity
import android.content.Context
import androidx.lifecycle.viewModelScope
import com.tortetra.base.views.print.HighRateErrItemBean
import com.tortetra.base.views.print.generateBitmaps
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import kotlinx.coroutines.launch
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.ErrPracticeResData
import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.base.views.CustomSeekBarPoint
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.R as NetworkR
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the state for one subject; when kidId is null, each request reads the user provider's
 * current kid id at call time. wordGroups holds one row per server group, each padded with empty
 * strings to a multiple of three, and selectedIndices holds positions in that list. seekBarPoints
 * maps slider positions 0, 0.33, 0.67 and 1 to values 1 to 4, each labelled by R.string.Xd
 * formatted with 7, 15, 30 or 60. rangeState starts at 2, the value of the second point, and is
 * sent unchanged as the request's range.
 */
class WeakPointPracticeViewModel(val categoryType: CategoryType, val kidId: String?=null) : ViewModel() {

    /**
     * Shared by both requests: a method that finds it true returns without sending anything, and
     * every callback path below sets it back to false.
     */
    val loading = mutableStateOf(false)
    // 分组后的展示数据
    val wordGroups = mutableStateListOf<List<String>>()
    // 记录当前已选中单词的索引
    val selectedIndices = mutableStateListOf<Int>()

    // 配置 SeekBar 的气泡
    val seekBarPoints = listOf(
        CustomSeekBarPoint(0f, 1, getString(R.string.Xd,7)),
        CustomSeekBarPoint(0.33f, 2, getString(R.string.Xd,15)),
        CustomSeekBarPoint(0.67f, 3, getString(R.string.Xd,30)),
        CustomSeekBarPoint(1f, 4, getString(R.string.Xd,60))
    )

    // 当前SeekBar的位置，默认值为2
    val rangeState = mutableIntStateOf(2) // 对应 1, 2, 3, 4 四个档位

    /** 请求薄弱点练习数据，成功后打开本地网页练习页 */
    fun getWeakPointErrPracticeData() {
        // A second tap while any request holds the flag is dropped, not queued.
        if (loading.value) return
        // Set before the call is built, so nothing can start another request between this check
        // and the enqueue.
        loading.value = true
        // Used both as the path passed to post and as the key into RetrofitUtil.callMap().
        val url: String = "api/app/v1/weakness/practise/memory-tips"
        // 鉴权失败时是否登出
        val logoutOnAuthFailure = true
        // 是否附带 data 的原始 JSON 字符串
        val keepRawData = false
        // The body carries the kid id, the subject value, the range value 1 to 4 and the currently
        // selected group indices.
        val call = RetrofitUtil.apiService().post(url, mapOf(
            "kidId" to (kidId?:Interfaces.userProvider.currentKidId().value),
            "subject" to categoryType.value,
            "range" to rangeState.intValue,
            "selectedIndices" to selectedIndices
        ))

        // Keyed by path, so a later request to the same path replaces this entry; both callbacks
        // remove it when the call completes.
        RetrofitUtil.callMap()[url] = call
        // Runs asynchronously; Retrofit on Android delivers these callbacks on the main thread,
        // where the Compose state below is changed.
        call.enqueue(object : Callback<ResponseBody?> {
            // Called when no HTTP response arrived at all, for example on a connection error or a
            // timeout.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // Drops the finished call from the shared map before any result handling.
                if (RetrofitUtil.callMap() != null) RetrofitUtil.callMap()
                    .remove(url)
                // Builds a failure result with code "-1000" and the message from
                // NetworkR.string.a; no data is passed to it.
                val baseBean = NetWorkResponse<ErrPracticeResData?>(
                    "-1000", getString(NetworkR.string.a)
                , status = NetWorkStatus.Failure
                )
                // Navigation needs a result that reports success and carries data; the same
                // check-and-navigate block follows each result built below.
                if (baseBean.isSuccess && baseBean.data != null) {
                    val sessionId = baseBean.data?.sessionId
                    val data = Gson().toJson(baseBean.data)
                    // The web page gets the session id from the data, the whole data as JSON in
                    // webData, no status bar and a horizontal orientation.
                    val params = LocalWebPageParams(
                        sessionId = sessionId,
                        showStatusBar = false,
                        webData = data,
                        orientation = Orientation.Horizontal
                    )
                    // Routes to the local web view page, tagged as the error-practice content
                    // type, with the parameters built above.
                    ZNavigator.navigateWithArguments(
                        "local_webView_Page",
                        mapOf(
                            "webContentType" to LocalWebContentType.WebTypeErrorPractice,
                            "params" to params
                        )
                    )
                }
                // Cleared last, so the flag stays set until the result has been handled.
                loading.value = false
            }

            // Called for any HTTP status; 2xx and other codes are told apart below.
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (RetrofitUtil.callMap() != null) RetrofitUtil.callMap()
                    .remove(url)
                // Retrofit's isSuccessful means an HTTP status from 200 to 299.
                if (response.isSuccessful) {
                    // A 2xx response can still have no body, for example a 204; that case goes to
                    // the else branch near the end.
                    val bodyResult = response.body()
                    if (bodyResult != null) {
                        // Filled only once the reply is known to carry data, so the catch block
                        // can tell a failure before that point from one after it.
                        var apiMsg = ""
                        var apiCode = ""
                        try {
                            // OkHttp lets a body be read only once, so the text is kept in result
                            // for every later parse.
                            val result = bodyResult.string()
                            val gson = Gson()
                            // Decoding with the raw class leaves data as generic Gson values
                            // (maps, lists, numbers, strings), not ErrPracticeResData; it is
                            // converted further down.
                            var baseBean: NetWorkResponse<Any?> = gson.fromJson(result, NetWorkResponse::class.java) as NetWorkResponse<Any?>
                            // Stored for every reply that parses, before any code is checked.
                            ServerDateStore.setServerDate(baseBean.serverDate)
                            // Logs the path and server code of every parsed reply at error level.
                            Logger.error("-----", "---tag:::$url---code::::" + baseBean.code)
                            // Server codes 1001, 103/105 and 2007 are handled as session or auth
                            // outcomes; any other code is read as a normal payload.
                            if("1001" == baseBean.code){
                                // logoutOnAuthFailure is a local true, so a 1001 reply always logs
                                // the user out; this branch then falls through to the shared reset
                                // of loading.
                                if (logoutOnAuthFailure) Interfaces.userProvider.logout()
                                // The error result keeps the server's code, message and date but
                                // carries no data.
                                val baseBeanError:NetWorkResponse<ErrPracticeResData?> = NetWorkResponse(
                                    code = baseBean.code,
                                    msg = baseBean.msg?:"",
                                    data = null,
                                    status = NetWorkStatus.Failure,
                                    serverDate = baseBean.serverDate
                                )
                                if (baseBeanError.isSuccess && baseBeanError.data != null) {
                                    val sessionId = baseBeanError.data?.sessionId
                                    val data = Gson().toJson(baseBeanError.data)
                                    val params = LocalWebPageParams(
                                        sessionId = sessionId,
                                        showStatusBar = false,
                                        webData = data,
                                        orientation = Orientation.Horizontal
                                    )
                                    ZNavigator.navigateWithArguments(
                                        "local_webView_Page",
                                        mapOf(
                                            "webContentType" to LocalWebContentType.WebTypeErrorPractice,
                                            "params" to params
                                        )
                                    )
                                }
                            }else if(("103" == baseBean.code || "105" == baseBean.code) && url != "api/app/v1/user/signIn") {
                                // url holds the memory-tips path, so the sign-in comparison above
                                // never matches here, and every 103 or 105 reply takes this
                                // branch.
                                val baseBeanError:NetWorkResponse<ErrPracticeResData?> = NetWorkResponse(
                                    code = baseBean.code,
                                    msg = baseBean.msg?:"",
                                    data = null,
                                    status = NetWorkStatus.Failure,
                                    serverDate = baseBean.serverDate
                                )
                                if (baseBeanError.isSuccess && baseBeanError.data != null) {
                                    val sessionId = baseBeanError.data?.sessionId
                                    val data = Gson().toJson(baseBeanError.data)
                                    val params = LocalWebPageParams(
                                        sessionId = sessionId,
                                        showStatusBar = false,
                                        webData = data,
                                        orientation = Orientation.Horizontal
                                    )
                                    ZNavigator.navigateWithArguments(
                                        "local_webView_Page",
                                        mapOf(
                                            "webContentType" to LocalWebContentType.WebTypeErrorPractice,
                                            "params" to params
                                        )
                                    )
                                }
                                // Cleared here because the return below skips the shared reset at
                                // the end of the try block.
                                loading.value = false
                                // Logout happens after the flag is cleared and before the early
                                // return.
                                if (logoutOnAuthFailure) Interfaces.userProvider.logout()
                                return
                            } else if ("2007" == baseBean.code) {
                                // A 2007 reply marks the session invalid through the provider
                                // without logging out, then falls through to the shared reset.
                                Interfaces.userProvider.onSessionInvalid()
                                // Built with positional code, message and data, the same shape as
                                // the error results above.
                                val baseBeanError:NetWorkResponse<ErrPracticeResData?> = NetWorkResponse("2007", baseBean.msg?:"", null, status = NetWorkStatus.Failure, serverDate = baseBean.serverDate)
                                if (baseBeanError.isSuccess && baseBeanError.data != null) {
                                    val sessionId = baseBeanError.data?.sessionId
                                    val data = Gson().toJson(baseBeanError.data)
                                    val params = LocalWebPageParams(
                                        sessionId = sessionId,
                                        showStatusBar = false,
                                        webData = data,
                                        orientation = Orientation.Horizontal
                                    )
                                    ZNavigator.navigateWithArguments(
                                        "local_webView_Page",
                                        mapOf(
                                            "webContentType" to LocalWebContentType.WebTypeErrorPractice,
                                            "params" to params
                                        )
                                    )
                                }
                            }else{
                                // Runs only when extra's type is "badge" and its data casts to a
                                // non-empty collection; a null or empty collection leaves the
                                // medal list untouched.
                                if (baseBean?.extra?.type == "badge" && !(baseBean.extra?.data as? Collection<MedalBean?>).isNullOrEmpty()) {
                                    // Clear followed by addAll replaces the provider's medals
                                    // rather than merging with them.
                                    Interfaces.userProvider.medalList().clear()
                                    Interfaces.userProvider.medalList().addAll(baseBean.extra?.data!! as Collection<MedalBean>)
                                    // Listeners are told only after the new list is complete.
                                    Interfaces.userProvider.notifyMedalsChanged()
                                }
                                // A reply with no data skips the typed decode and goes to the else
                                // branch below.
                                if (baseBean.data != null) {
                                    // 如果是json形式的字符串，调用下面的解析方法
                                    apiMsg = baseBean.msg
                                    // Recorded before the typed decode, so if that decode throws,
                                    // the catch block reports the server's own code and message
                                    // instead of "-1001".
                                    apiCode = baseBean.code

                                    // TypeToken keeps the generic type that the raw-class decode
                                    // above lost.
                                    val type: Type = object : TypeToken<ErrPracticeResData?>() {}.type
                                    // The generic data is written back to JSON and parsed again as
                                    // ErrPracticeResData; a null result makes !! throw, which the
                                    // catch block handles.
                                    val practiceData: ErrPracticeResData = gson.fromJson<ErrPracticeResData>(gson.toJson(baseBean.data), type)!!
                                    if (keepRawData) {
                                        val data = JsonParser.parseString(result).asJsonObject["data"]
                                        var apiStr: String = ""
                                        if (data.isJsonObject) {
                                            apiStr = Gson().toJson(data.asJsonObject)
                                        } else if (data.isJsonArray) {
                                            apiStr = Gson().toJson(data.asJsonArray)
                                        } else if (data.isJsonPrimitive) {
                                            apiStr = data.asString
                                        }else if (data.isJsonNull) {
                                            apiStr = ""
                                        }
                                        baseBean = NetWorkResponse(
                                            code = baseBean.code ?: "-1000",
                                            msg = baseBean.msg ?: "",
                                            data = practiceData,
                                            rawData = apiStr,
                                            status = NetWorkStatus.Success,
                                            serverDate = baseBean.serverDate
                                        )

                                        if (baseBean.isSuccess && baseBean.data != null) {
                                            val sessionId = (baseBean.data as ErrPracticeResData?)?.sessionId
                                            val data = Gson().toJson(baseBean.data)
                                            val params = LocalWebPageParams(
                                                sessionId = sessionId,
                                                showStatusBar = false,
                                                webData = data,
                                                orientation = Orientation.Horizontal
                                            )
                                            ZNavigator.navigateWithArguments(
                                                "local_webView_Page",
                                                mapOf(
                                                    "webContentType" to LocalWebContentType.WebTypeErrorPractice,
                                                    "params" to params
                                                )
                                            )
                                        }

                                    } else {
                                        // Rebuilt as a success result holding the typed data; the
                                        // ?: fallbacks cover code or message fields that Gson left
                                        // null despite their Kotlin types.
                                        baseBean = NetWorkResponse(
                                            code = baseBean.code ?: "-1000",
                                            msg = baseBean.msg ?: "",
                                            data = practiceData,
                                            status = NetWorkStatus.Success,
                                            serverDate = baseBean.serverDate
                                        )
                                        // The same navigation as for a transport failure, now
                                        // reached with real session data.
                                        if (baseBean.isSuccess && baseBean.data != null) {
                                            // The cast is needed because baseBean is declared as
                                            // NetWorkResponse<Any?>.
                                            val sessionId = (baseBean.data as ErrPracticeResData?)?.sessionId
                                            val data = Gson().toJson(baseBean.data)
                                            val params = LocalWebPageParams(
                                                sessionId = sessionId,
                                                showStatusBar = false,
                                                webData = data,
                                                orientation = Orientation.Horizontal
                                            )
                                            ZNavigator.navigateWithArguments(
                                                "local_webView_Page",
                                                mapOf(
                                                    "webContentType" to LocalWebContentType.WebTypeErrorPractice,
                                                    "params" to params
                                                )
                                            )
                                        }
                                    }
                                } else {
                                    // A success reply without data builds a result whose data is
                                    // null, so the navigation check below never passes and the
                                    // user stays on this screen.
                                    baseBean = NetWorkResponse(
                                        code = baseBean.code ?: "-1000",
                                        msg = baseBean.msg ?: "",
                                        data = null,
                                        serverDate = baseBean.serverDate,
                                        status = NetWorkStatus.Success
                                    )
                                    if (baseBean.isSuccess && baseBean.data != null) {
                                        val sessionId = (baseBean.data as ErrPracticeResData?)?.sessionId
                                        val data = Gson().toJson(baseBean.data)
                                        val params = LocalWebPageParams(
                                            sessionId = sessionId,
                                            showStatusBar = false,
                                            webData = data,
                                            orientation = Orientation.Horizontal
                                        )
                                        ZNavigator.navigateWithArguments(
                                            "local_webView_Page",
                                            mapOf(
                                                "webContentType" to LocalWebContentType.WebTypeErrorPractice,
                                                "params" to params
                                            )
                                        )
                                    }
                                }
                            }
                            // The shared reset for codes 1001 and 2007 and for normal replies; the
                            // 103/105 branch has already returned.
                            loading.value = false
                        } catch (event: Exception) {
                            // Any exception from reading the body, parsing JSON, a cast or the !!
                            // above ends up here.
                            Logger.error("RetrofitUtil", event.message ?: "")
                            // If the failure came before the data branch, the code becomes "-1001"
                            // and the message comes from NetworkR.string.a; otherwise the server's
                            // values recorded earlier are kept.
                            val baseBean = NetWorkResponse<ErrPracticeResData?>(
                                code = apiCode.ifEmpty { "-1001" },
                                msg = apiMsg.ifEmpty { getString(NetworkR.string.a) },
                                status = NetWorkStatus.Failure
                            )
                            if (baseBean.isSuccess && baseBean.data != null) {
                                val sessionId = baseBean.data?.sessionId
                                val data = Gson().toJson(baseBean.data)
                                val params = LocalWebPageParams(
                                    sessionId = sessionId,
                                    showStatusBar = false,
                                    webData = data,
                                    orientation = Orientation.Horizontal
                                )
                                ZNavigator.navigateWithArguments(
                                    "local_webView_Page",
                                    mapOf(
                                        "webContentType" to LocalWebContentType.WebTypeErrorPractice,
                                        "params" to params
                                    )
                                )
                            }
                            // Cleared on the exception path as well, so a bad reply cannot leave
                            // the screen stuck as busy.
                            loading.value = false
                        }
                    } else {
                        // A 2xx response with no body is reported with the same "-1000" code as a
                        // transport failure.
                        val baseBean = NetWorkResponse<ErrPracticeResData?>(
                            code = "-1000",
                            msg = getString(NetworkR.string.a),
                            status = NetWorkStatus.Failure
                        )
                        if (baseBean.isSuccess && baseBean.data != null) {
                            val sessionId = baseBean.data?.sessionId
                            val data = Gson().toJson(baseBean.data)
                            val params = LocalWebPageParams(
                                sessionId = sessionId,
                                showStatusBar = false,
                                webData = data,
                                orientation = Orientation.Horizontal
                            )
                            ZNavigator.navigateWithArguments(
                                "local_webView_Page",
                                mapOf(
                                    "webContentType" to LocalWebContentType.WebTypeErrorPractice,
                                    "params" to params
                                )
                            )
                        }
                        loading.value = false
                    }
                } else {
                    // The HTTP status becomes the code, so a 500 response turns into "500".
                    val apiCode = response.code().toString()
                    // The HTTP reason phrase, which can be empty.
                    val apiMsg = response.message() ?: ""
                    val baseBean = NetWorkResponse<ErrPracticeResData?>(
                        code = apiCode,
                        msg = apiMsg,
                        status = NetWorkStatus.Failure
                    )
                    if (baseBean.isSuccess && baseBean.data != null) {
                        val sessionId = baseBean.data?.sessionId
                        val data = Gson().toJson(baseBean.data)
                        val params = LocalWebPageParams(
                            sessionId = sessionId,
                            showStatusBar = false,
                            webData = data,
                            orientation = Orientation.Horizontal
                        )
                        ZNavigator.navigateWithArguments(
                            "local_webView_Page",
                            mapOf(
                                "webContentType" to LocalWebContentType.WebTypeErrorPractice,
                                "params" to params
                            )
                        )
                    }
                    // Clears the flag for non-2xx responses.
                    loading.value = false
                }
            }
        })
    }

    /** 加载薄弱词列表，每组不足 3 的倍数时用空串补齐 */
    fun getWeakWordsList(showLoading: Boolean = false){
        // Uses the same shared flag, so this load is skipped while a practice request holds it,
        // and the other way round.
        if (loading.value) return
        // With showLoading false the request goes ahead without setting the flag, so it neither
        // shows the busy state nor blocks other calls; the callbacks still set it to false when
        // done.
        if(showLoading)loading.value = true
        // A different path from the practice request, so both calls can sit in the call map at the
        // same time.
        val url: String = "api/app/v1/weakness/list"
        // 鉴权失败时是否登出
        val logoutOnAuthFailure = true
        // 是否附带 data 的原始 JSON 字符串
        val keepRawData = false
        // The same kid, subject and range fields as the practice request, without the selected
        // indices.
        val call = RetrofitUtil.apiService().post(url, mapOf(
            "kidId" to (kidId?:Interfaces.userProvider.currentKidId().value),
            "subject" to categoryType.value,
            "range" to rangeState.intValue,
        ))
        // Registered under its own path; a reload replaces the entry of an earlier load to this
        // path.
        RetrofitUtil.callMap()[url] = call
        call.enqueue(object : Callback<ResponseBody?> {
            // A transport failure builds a result with no data, so the groups already shown are
            // kept.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                if (RetrofitUtil.callMap() != null) RetrofitUtil.callMap()
                    .remove(url)
                // Uses the same "-1000" code and NetworkR.string.a message as the practice
                // request's transport failure.
                val baseBean = NetWorkResponse<WeakWordsListResponse?>("-1000", getString(NetworkR.string.a), status = NetWorkStatus.Failure)
                if (baseBean.isSuccess && baseBean.data != null) {
                    // Cleared before refilling, so a reload replaces the groups instead of adding
                    // to them.
                    wordGroups.clear()
                    baseBean.data?.problemGroups?.forEach { group ->
                        if (group.size % 3 == 0){
                            wordGroups.add(group)
                        }else{
                            // Pads each group to a multiple of three: a group of 4 gets 3 - 4 % 3
                            // = 2 empty strings and becomes 6 long, a group of 5 gets one, and a
                            // group of 3 or an empty group is added unchanged.
                            wordGroups.add(group + List(3 - group.size % 3){""})
                        }
                    }
                }
                // Cleared here even when this load never set the flag.
                loading.value = false
            }
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (RetrofitUtil.callMap() != null) RetrofitUtil.callMap()
                    .remove(url)
                // Only 2xx responses are decoded; other statuses go to the last branch.
                if (response.isSuccessful) {
                    val bodyResult = response.body()
                    if (bodyResult != null) {
                        var apiMsg = ""
                        var apiCode = ""
                        try {
                            // Read once and kept in result, as in the practice request.
                            val result = bodyResult.string()
                            val gson = Gson()
                            // The raw-class decode leaves data as generic maps and lists until the
                            // typed decode below.
                            var baseBean: NetWorkResponse<Any?> = gson.fromJson(result, NetWorkResponse::class.java) as NetWorkResponse<Any?>
                            // The server date is updated by this request as well.
                            ServerDateStore.setServerDate(baseBean.serverDate)
                            Logger.error("-----", "---tag:::$url---code::::" + baseBean.code)
                            // The same code dispatch as the practice request, applied to the
                            // word-list result type.
                            if("1001" == baseBean.code){
                                // A 1001 reply logs out and keeps the current groups, since the
                                // error result carries no data.
                                if (logoutOnAuthFailure) Interfaces.userProvider.logout()
                                val baseBeanError:NetWorkResponse<WeakWordsListResponse?> = NetWorkResponse(
                                    code = baseBean.code,
                                    msg = baseBean.msg?:"",
                                    data = null,
                                    status = NetWorkStatus.Failure,
                                    serverDate = baseBean.serverDate
                                )
                                if (baseBeanError.isSuccess && baseBeanError.data != null) {
                                    wordGroups.clear()
                                    baseBeanError.data?.problemGroups?.forEach { group ->
                                        if (group.size % 3 == 0){
                                            wordGroups.add(group)
                                        }else{
                                            wordGroups.add(group + List(3 - group.size % 3){""})
                                        }
                                    }
                                }
                            }else if(("103" == baseBean.code || "105" == baseBean.code) && url != "api/app/v1/user/signIn") {
                                // As before, url is not the sign-in path, so every 103 or 105
                                // reply lands here.
                                val baseBeanError:NetWorkResponse<WeakWordsListResponse?> = NetWorkResponse(
                                    code = baseBean.code,
                                    msg = baseBean.msg?:"",
                                    data = null,
                                    status = NetWorkStatus.Failure,
                                    serverDate = baseBean.serverDate
                                )
                                if (baseBeanError.isSuccess && baseBeanError.data != null) {
                                    wordGroups.clear()
                                    baseBeanError.data?.problemGroups?.forEach { group ->
                                        if (group.size % 3 == 0){
                                            wordGroups.add(group)
                                        }else{
                                            wordGroups.add(group + List(3 - group.size % 3){""})
                                        }
                                    }
                                }
                                // Cleared before the early return, which skips the reset at the
                                // end of the try block.
                                loading.value = false
                                // Logout follows the flag reset, as in the practice request.
                                if (logoutOnAuthFailure) Interfaces.userProvider.logout()
                                return
                            } else if ("2007" == baseBean.code) {
                                // A 2007 reply marks the session invalid and leaves wordGroups as
                                // it was.
                                Interfaces.userProvider.onSessionInvalid()
                                val baseBeanError:NetWorkResponse<WeakWordsListResponse?> = NetWorkResponse("2007", baseBean.msg?:"", null, status = NetWorkStatus.Failure, serverDate = baseBean.serverDate)
                                if (baseBeanError.isSuccess && baseBeanError.data != null) {
                                    wordGroups.clear()
                                    baseBeanError.data?.problemGroups?.forEach { group ->
                                        if (group.size % 3 == 0){
                                            wordGroups.add(group)
                                        }else{
                                            wordGroups.add(group + List(3 - group.size % 3){""})
                                        }
                                    }
                                }
                            }else{
                                // Badge extras are handled the same way here, so either request
                                // can refresh the provider's medals.
                                if (baseBean?.extra?.type == "badge" && !(baseBean.extra?.data as? Collection<MedalBean?>).isNullOrEmpty()) {
                                    Interfaces.userProvider.medalList().clear()
                                    Interfaces.userProvider.medalList().addAll(baseBean.extra?.data!! as Collection<MedalBean>)
                                    Interfaces.userProvider.notifyMedalsChanged()
                                }
                                // A reply with no data leaves the groups unchanged through the
                                // else branch below.
                                if (baseBean.data != null) {
                                    // 如果是json形式的字符串，调用下面的解析方法
                                    apiMsg = baseBean.msg
                                    // Recorded before the typed decode so a decode failure still
                                    // reports the server's code and message.
                                    apiCode = baseBean.code

                                    val type: Type = object : TypeToken<WeakWordsListResponse?>() {}.type
                                    // The generic data goes back to JSON and is parsed as
                                    // WeakWordsListResponse; problemGroups supplies the rows, and
                                    // a null result makes !! throw into the catch block.
                                    val weakWords: WeakWordsListResponse = gson.fromJson<WeakWordsListResponse>(gson.toJson(baseBean.data), type)!!
                                    if (keepRawData) {
                                        val data = JsonParser.parseString(result).asJsonObject["data"]
                                        var apiStr: String = ""
                                        if (data.isJsonObject) {
                                            apiStr = Gson().toJson(data.asJsonObject)
                                        } else if (data.isJsonArray) {
                                            apiStr = Gson().toJson(data.asJsonArray)
                                        } else if (data.isJsonPrimitive) {
                                            apiStr = data.asString
                                        }else if (data.isJsonNull) {
                                            apiStr = ""
                                        }
                                        baseBean = NetWorkResponse(
                                            code = baseBean.code ?: "-1000",
                                            msg = baseBean.msg ?: "",
                                            data = weakWords,
                                            rawData = apiStr,
                                            status = NetWorkStatus.Success,
                                            serverDate = baseBean.serverDate
                                        )

                                        if (baseBean.isSuccess && baseBean.data != null) {
                                            wordGroups.clear()
                                            (baseBean.data as WeakWordsListResponse?)?.problemGroups?.forEach { group ->
                                                if (group.size % 3 == 0){
                                                    wordGroups.add(group)
                                                }else{
                                                    wordGroups.add(group + List(3 - group.size % 3){""})
                                                }
                                            }
                                        }

                                    } else {
                                        // Wraps the typed word list as a success result while
                                        // keeping the server's code, message and date.
                                        baseBean = NetWorkResponse(
                                            code = baseBean.code ?: "-1000",
                                            msg = baseBean.msg ?: "",
                                            data = weakWords,
                                            status = NetWorkStatus.Success,
                                            serverDate = baseBean.serverDate
                                        )
                                        if (baseBean.isSuccess && baseBean.data != null) {
                                            // Replaces the groups with the padded rows of the new
                                            // list.
                                            wordGroups.clear()
                                            (baseBean.data as WeakWordsListResponse?)?.problemGroups?.forEach { group ->
                                                if (group.size % 3 == 0){
                                                    wordGroups.add(group)
                                                }else{
                                                    wordGroups.add(group + List(3 - group.size % 3){""})
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // A success reply with no data leaves wordGroups untouched,
                                    // because the block below needs data.
                                    baseBean = NetWorkResponse(
                                        code = baseBean.code ?: "-1000",
                                        msg = baseBean.msg ?: "",
                                        data = null,
                                        serverDate = baseBean.serverDate,
                                        status = NetWorkStatus.Success
                                    )
                                    if (baseBean.isSuccess && baseBean.data != null) {
                                        wordGroups.clear()
                                        (baseBean.data as WeakWordsListResponse?)?.problemGroups?.forEach { group ->
                                            if (group.size % 3 == 0){
                                                wordGroups.add(group)
                                            }else{
                                                wordGroups.add(group + List(3 - group.size % 3){""})
                                            }
                                        }
                                    }
                                }
                            }
                            // The shared reset for codes 1001 and 2007 and for normal replies.
                            loading.value = false
                        } catch (event: Exception) {
                            // Logs the exception message under the RetrofitUtil tag, or an empty
                            // string if it has none.
                            Logger.error("RetrofitUtil", event.message ?: "")
                            // Uses the same code and message fallbacks as the practice request;
                            // the groups already shown stay in place.
                            val baseBean = NetWorkResponse<WeakWordsListResponse?>(
                                code = apiCode.ifEmpty { "-1001" },
                                msg = apiMsg.ifEmpty { getString(NetworkR.string.a) },
                                status = NetWorkStatus.Failure
                            )
                            if (baseBean.isSuccess && baseBean.data != null) {
                                wordGroups.clear()
                                baseBean.data?.problemGroups?.forEach { group ->
                                    if (group.size % 3 == 0){
                                        wordGroups.add(group)
                                    }else{
                                        wordGroups.add(group + List(3 - group.size % 3){""})
                                    }
                                }
                            }
                            // Cleared on the exception path too.
                            loading.value = false
                        }
                    } else {
                        // A 2xx response without a body keeps the current groups.
                        val baseBean = NetWorkResponse<WeakWordsListResponse?>(
                            code = "-1000",
                            msg = getString(NetworkR.string.a),
                            status = NetWorkStatus.Failure
                        )
                        if (baseBean.isSuccess && baseBean.data != null) {
                            wordGroups.clear()
                            baseBean.data?.problemGroups?.forEach { group ->
                                if (group.size % 3 == 0){
                                    wordGroups.add(group)
                                }else{
                                    wordGroups.add(group + List(3 - group.size % 3){""})
                                }
                            }
                        }
                        loading.value = false
                    }
                } else {
                    // The HTTP status is used as the code, for example "404".
                    val apiCode = response.code().toString()
                    val apiMsg = response.message() ?: ""
                    val baseBean = NetWorkResponse<WeakWordsListResponse?>(
                        code = apiCode,
                        msg = apiMsg,
                        status = NetWorkStatus.Failure
                    )
                    if (baseBean.isSuccess && baseBean.data != null) {
                        wordGroups.clear()
                        baseBean.data?.problemGroups?.forEach { group ->
                            if (group.size % 3 == 0){
                                wordGroups.add(group)
                            }else{
                                wordGroups.add(group + List(3 - group.size % 3){""})
                            }
                        }
                    }
                    // Clears the flag for non-2xx responses.
                    loading.value = false
                }
            }
        })
    }

    /** Prints the words of the selected groups through the shared print dialog. */
    fun printSelectedWords(context: Context) {
        // Bitmap generation needs an Activity; any other Context makes this a silent no-op.
        val activity = context as? Activity ?: return
        // Sorting makes the print order follow row order, not tap order; getOrNull turns an index
        // beyond the current rows into an empty list, and the blank filter drops the padding. With
        // rows [a,b,c] and [d,"",""] and selection [1,0], the words are a, b, c, d.
        val words = selectedIndices.sorted()
            .flatMap { wordGroups.getOrNull(it).orEmpty() }
            .filter { it.isNotBlank() }
        // With nothing to print, no coroutine is started and no dialog appears.
        if (words.isEmpty()) return
        // Runs in viewModelScope, so the work is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            // Each word becomes one item, used as both its first and fourth constructor arguments,
            // with fixed values for the rest.
            val items = words.map { HighRateErrItemBean(it, 1, 1f, it, 1) }
            // The title comes from R.string.english_weak_practice, and an empty string is passed
            // as the last argument.
            val bitmaps = generateBitmaps(activity, items, getString(R.string.english_weak_practice), "")
            // The print dialog opens only if at least one bitmap was produced.
            if (bitmaps.isNotEmpty()) {
                // The dialog's callback is an empty lambda, so closing or confirming it changes no
                // state here.
                GlobalDialogController.show(GlobalDialogContent.PrintDialogContent(bitmaps) { })
            }
        }
    }
}
