/*
 * Fetches today's mistake questions for three subjects (math, English, Chinese) and holds each
 * result in Compose state for the screen, together with print-dialog flags. Each subject has its
 * own loading flag, error flag and list, and the three getByCategory helpers map a category id to
 * them; loadErrQuestion reads and writes state only through those helpers. A load skips if that
 * subject is already loading, posts kidId and subject, and registers the call in
 * RetrofitUtil.callMap under the endpoint tag. The callbacks then parse the server envelope,
 * handle session codes, and either replace the subject's list or raise its error flag before
 * clearing loading. printBitmaps passes bitmaps to the global dialog controller.
 */
package com.drarevik.pratices.ui.todayerr

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.drarevik.pratices.ui.tools.errbook.backup.MistakeItemBean
import com.tortetra.base.model.CategoryType
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TodayErrNoteBookViewModel : ViewModel() {

    val pending = mutableStateOf(false)
    /**
     * Per-subject loading flags, set true when a request starts and reset to false at the end of
     * every callback path; loadErrQuestion also reads them to block a second request for the same
     * subject.
     */
    val mathLoading = mutableStateOf(false)
    val englishLoading = mutableStateOf(false)
    val chineseLoading = mutableStateOf(false)
    /**
     * Per-subject error flags, cleared when a new load starts and set true whenever the built
     * response does not pass isSuccess.
     */
    val mathError = mutableStateOf(false)
    val englishError = mutableStateOf(false)
    val chineseError = mutableStateOf(false)
    /**
     * Lists are replaced wholesale (clear, then addAll) on success; as SnapshotStateList, each
     * change is observed by Compose readers.
     */
    val mathList = mutableStateListOf<MistakeItemBean>()
    val englishList = mutableStateListOf<MistakeItemBean>()
    val chineseList = mutableStateListOf<MistakeItemBean>()

    // 打印对话框状态
    val printDialogShown = mutableStateOf(false)
    /**
     * Checked by printBitmaps to skip printing while true; nothing in this class sets it.
     */
    val printing = mutableStateOf(false)

    /**
     * Starts one request per subject when the ViewModel is created; since each subject has its own
     * loading flag, none of the three blocks another.
     */
    init {
        loadErrQuestion(CategoryType.MATH.value)
        loadErrQuestion(CategoryType.ENGLISH.value)
        loadErrQuestion(CategoryType.CHINESE.value)
    }

    // 根据科目类型获取对应的题目列表
    fun getListByCategory(categoryId: Int): SnapshotStateList<MistakeItemBean> {
        // An id matching none of the three subjects falls back to math, and so do the error and
        // loading helpers below, so an unknown id reads and writes the math state.
        return when (categoryId) {
            CategoryType.MATH.value -> mathList
            CategoryType.ENGLISH.value -> englishList
            CategoryType.CHINESE.value -> chineseList
            else -> mathList
        }
    }

    // 根据科目类型获取对应的错误状态
    fun getErrorByCategory(categoryId: Int): MutableState<Boolean> {
        // Returns the state holder itself rather than its value, so loadErrQuestion can assign
        // .value and the UI observes the change.
        return when (categoryId) {
            CategoryType.MATH.value -> mathError
            CategoryType.ENGLISH.value -> englishError
            CategoryType.CHINESE.value -> chineseError
            else -> mathError
        }
    }

    fun getLoadingByCategory(categoryId: Int): MutableState<Boolean> {
        // This helper is the source of the re-entry guard in loadErrQuestion as well as the
        // spinner state.
        return when (categoryId) {
            CategoryType.MATH.value -> mathLoading
            CategoryType.ENGLISH.value -> englishLoading
            CategoryType.CHINESE.value -> chineseLoading
            else -> mathLoading
        }
    }

    // 拉取错题
    fun loadErrQuestion(categoryId: Int) {
        // A refresh for a subject already in flight is dropped, not queued; the running request's
        // result is what the UI gets.
        if (getLoadingByCategory(categoryId).value) {
            return
        }
        // Loading is raised before the request so the guard holds at once, and the old error is
        // cleared so a retry hides the previous failure while it runs.
        getLoadingByCategory(categoryId).value = true
        getErrorByCategory(categoryId).value = false

        // kidId is read from the user provider at call time, so each load uses the currently
        // selected kid; subject is the raw category id.
        val data = mapOf(
            "kidId" to (Interfaces.userProvider.kidIdState.value),
            "subject" to categoryId
        )
        // The tag is both the relative path passed to postBody and the key used in
        // RetrofitUtil.callMap.
        val tag = "api/app/v1/mistake/notebook/today"
        val call = RetrofitUtil.service.postBody(tag, data)

        // The call is registered under the tag so it can be found through callMap; both callbacks
        // remove it as their first step.
        RetrofitUtil.callMap.put(tag, call)

        call.enqueue(object : Callback<ResponseBody> {
            // Transport failure: builds a Failure response with code "-1000" and the network_error
            // text, then runs the same ending as every path, which replaces the list if isSuccess
            // passes and otherwise raises the error flag, and always clears loading.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                RetrofitUtil.callMap?.remove(tag)
                val netWorkResponse  = NetWorkResponse<ErrQuestionResData>(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                if(netWorkResponse.isSuccess()){
                    getListByCategory(categoryId).clear()
                    getListByCategory(categoryId).addAll(netWorkResponse.data?.mistakeList ?: emptyList())
                }else{
                    getErrorByCategory(categoryId).value = true
                }

                getLoadingByCategory(categoryId).value = false
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                RetrofitUtil.callMap?.remove(tag)
                // Only HTTP 2xx responses are parsed; any other status goes to the else branch at
                // the end.
                if (response.isSuccessful) {
                    // These stay empty until non-null data is found; the catch block falls back to
                    // "-1001" and the generic network message when they are still empty.
                    var msg: String = ""
                    var code: String = ""

                    // A 2xx response with no body is reported the same way as a transport failure.
                    response.body().let { body ->
                        if (body == null) {
                            val netWorkResponse  = NetWorkResponse<ErrQuestionResData>(
                                code = "-1000",
                                msg = getString2(R.string.network_error),
                                status = NetWorkStatus.Failure
                            )
                            if(netWorkResponse.isSuccess()){
                                getListByCategory(categoryId).clear()
                                getListByCategory(categoryId).addAll(netWorkResponse.data?.mistakeList ?: emptyList())
                            }else{
                                getErrorByCategory(categoryId).value = true
                            }
                            getLoadingByCategory(categoryId).value = false

                        } else {
                            try {
                                // The body is read into a string once, since an OkHttp
                                // ResponseBody can be consumed only once, and is first parsed as a
                                // raw NetWorkResponse so code, extra and serverDate can be checked
                                // before data is typed.
                                val json = body?.string()
                                val gson = Gson()

                                val be = gson.fromJson(json, NetWorkResponse::class.java)

                                // The server date is stored for every parsed body, before any code
                                // check can return early.
                                ServerDateStore.setServerDate(be.serverDate)
                                Logger.error("-----", "---tag:::" + tag + "---code::::" + be.code)

                                // For code "1001" the user is logged out first, then this subject
                                // is reported as failed and the method returns without reading
                                // data.
                                if (be.code == "1001") {
                                    val needCallBackOnLogout: Boolean = true
                                    if (needCallBackOnLogout) {
                                        Interfaces.userProvider.logout()
                                    }

                                    val netWorkResponse  = NetWorkResponse<ErrQuestionResData>(
                                        code = be.code,
                                        msg = be.msg ?: "",
                                        data = null,
                                        serverDate = be.serverDate,
                                        status = NetWorkStatus.Failure
                                    )
                                    if(netWorkResponse.isSuccess()){
                                        getListByCategory(categoryId).clear()
                                        getListByCategory(categoryId).addAll(netWorkResponse.data?.mistakeList ?: emptyList())
                                    }else{
                                        getErrorByCategory(categoryId).value = true
                                    }
                                    getLoadingByCategory(categoryId).value = false

                                    return
                                }
                                // For "103" or "105", since the tag here is always the notebook
                                // path and never the sign-in path, this branch always runs; unlike
                                // "1001", the subject state is updated before logout is called.
                                if (be.code == "103"
                                    || be.code == "105") {
                                    if (!tag.equals("api/app/v1/user/signIn")) {//如果不是登录接口

                                        val netWorkResponse  = NetWorkResponse<ErrQuestionResData>(
                                            code = be.code,
                                            msg = be.msg ?: "",
                                            data = null,
                                            serverDate = be.serverDate,
                                            status = NetWorkStatus.Failure
                                        )
                                        if(netWorkResponse.isSuccess()){
                                            getListByCategory(categoryId).clear()
                                            getListByCategory(categoryId).addAll(netWorkResponse.data?.mistakeList ?: emptyList())
                                        }else{
                                            getErrorByCategory(categoryId).value = true
                                        }
                                        getLoadingByCategory(categoryId).value = false

                                        val needCallBackOnLogout: Boolean = true
                                        if (needCallBackOnLogout) {
                                            Interfaces.userProvider.logout()
                                        }
                                        return
                                    }
                                }

                                // For "2007" the provider's onAccountKicked runs before the
                                // failure is reported, and data is not read.
                                if (be.code == "2007") {
                                    Interfaces.userProvider.onAccountKicked()

                                    val netWorkResponse  = NetWorkResponse<ErrQuestionResData>(
                                        code = "2007",
                                        msg = be.msg ?: "",
                                        data = null,
                                        serverDate = be.serverDate,
                                        status = NetWorkStatus.Failure
                                    )
                                    if(netWorkResponse.isSuccess()){
                                        getListByCategory(categoryId).clear()
                                        getListByCategory(categoryId).addAll(netWorkResponse.data?.mistakeList ?: emptyList())
                                    }else{
                                        getErrorByCategory(categoryId).value = true
                                    }
                                    getLoadingByCategory(categoryId).value = false
                                    return
                                }


                                // A "badge" extra with non-empty data replaces the provider's
                                // medals list and triggers refreshMedals; this runs for any code
                                // that reaches here and then falls through to data handling.
                                if (be.extra?.type == "badge") {
                                    be.extra?.data.let {

                                        if (!it.isNullOrEmpty()) {
                                            Interfaces.userProvider.medals.clear()
                                            Interfaces.userProvider.medals.addAll(be.extra?.data!!)
                                            Interfaces.userProvider.refreshMedals()


                                        }
                                    }

                                }


                                // When data is present, msg and code are kept for the catch block,
                                // and be.data is serialized back to JSON and parsed into
                                // ErrQuestionResData through the TypeToken type.
                                if (be.data != null) {
                                    msg = be.msg
                                    code = be.code

                                    val dataType = object : TypeToken<ErrQuestionResData>() {}.type
                                    if (false) {
                                        val rawJson = JsonParser.parseString(json).asJsonObject
                                        val dataElement = rawJson.get("data")
                                        val dataStr = if (dataElement.isJsonObject) {
                                            Gson().toJson(dataElement.asJsonObject)
                                        } else if (dataElement.isJsonArray) {
                                            Gson().toJson(dataElement.asJsonArray)
                                        } else if (dataElement.isJsonPrimitive) {
                                            dataElement.asString
                                        } else {
                                            ""
                                        }

                                        val netWorkResponse  = NetWorkResponse<ErrQuestionResData>(
                                            code = be.code ?: "-1000",
                                            msg = be.msg ?: "",
                                            data = gson.fromJson<ErrQuestionResData>(gson.toJson(be.data), dataType)!!,
                                            serverDate = be.serverDate,
                                            status = NetWorkStatus.Success,
                                            stringData = dataStr
                                        )
                                        if(netWorkResponse.isSuccess()){
                                            getListByCategory(categoryId).clear()
                                            getListByCategory(categoryId).addAll(netWorkResponse.data?.mistakeList ?: emptyList())
                                        }else{
                                            getErrorByCategory(categoryId).value = true
                                        }
                                        getLoadingByCategory(categoryId).value = false
                                    } else {
                                        // Marked Success, so the list is replaced by mistakeList,
                                        // or emptied when mistakeList is null; for example, a
                                        // payload with three mistakes clears the list and adds
                                        // those three.
                                        val netWorkResponse  = NetWorkResponse<ErrQuestionResData>(
                                            code = be.code ?: "-1000",
                                            msg = be.msg ?: "",
                                            data = gson.fromJson<ErrQuestionResData>(gson.toJson(be.data), dataType)!!,
                                            serverDate = be.serverDate,
                                            status = NetWorkStatus.Success
                                        )
                                        if(netWorkResponse.isSuccess()){
                                            getListByCategory(categoryId).clear()
                                            getListByCategory(categoryId).addAll(netWorkResponse.data?.mistakeList ?: emptyList())
                                        }else{
                                            getErrorByCategory(categoryId).value = true
                                        }
                                        getLoadingByCategory(categoryId).value = false
                                    }

                                    // Returning here keeps the code after this if/else from
                                    // running after the list has been filled.
                                    return
                                }else{
                                    // A body without data is still built with Success status and
                                    // null data, so when isSuccess passes the list is cleared and
                                    // left empty.
                                    val netWorkResponse  = NetWorkResponse<ErrQuestionResData>(
                                        msg =  be.msg ?: "",
                                        code =  be.code ?: "-1000",
                                        data = null,
                                        serverDate = be.serverDate,
                                        status = NetWorkStatus.Success
                                    )
                                    if(netWorkResponse.isSuccess()){
                                        getListByCategory(categoryId).clear()
                                        getListByCategory(categoryId).addAll(netWorkResponse.data?.mistakeList ?: emptyList())
                                    }else{
                                        getErrorByCategory(categoryId).value = true
                                    }
                                    getLoadingByCategory(categoryId).value = false
                                }


                            } catch (e: Exception) {
                                // Catches failures from string reading, JSON parsing and the
                                // non-null assertions on the typed data, and reports them as a
                                // Failure for this subject.
                                Logger.error("RetrofitUtil", e.message ?: "")
                                val netWorkResponse  = NetWorkResponse<ErrQuestionResData>(
                                    code = if (code.isEmpty()) "-1001" else code,
                                    msg = if (msg.isEmpty()) getString2(R.string.network_error) else msg,
                                    status = NetWorkStatus.Failure
                                )
                                if(netWorkResponse.isSuccess()){
                                    getListByCategory(categoryId).clear()
                                    getListByCategory(categoryId).addAll(netWorkResponse.data?.mistakeList ?: emptyList())
                                }else{
                                    getErrorByCategory(categoryId).value = true
                                }
                                getLoadingByCategory(categoryId).value = false
                            }


                        }

                    }
                } else {

                    // Non-2xx status: the HTTP code becomes the response code, for example 500
                    // becomes "500", and the HTTP message becomes msg.
                    val netWorkResponse  = NetWorkResponse<ErrQuestionResData>(
                        msg = response.message() ?: "",
                        code = response.code().toString() ?: "",
                        status = NetWorkStatus.Failure
                    )
                    if(netWorkResponse.isSuccess()){
                        getListByCategory(categoryId).clear()
                        getListByCategory(categoryId).addAll(netWorkResponse.data?.mistakeList ?: emptyList())
                    }else{
                        getErrorByCategory(categoryId).value = true
                    }
                    getLoadingByCategory(categoryId).value = false
                }
            }
        })

    }

    /**
     * 复用全局对话框进行打印
     */
    fun printBitmaps(bitmaps: List<Bitmap>) {
        // A call made while printing is true is ignored entirely, and the dialog flag is left
        // unchanged.
        if (printing.value) return

        // The dialog flag is cleared before the empty check, so even an empty list closes the
        // local print dialog.
        printDialogShown.value = false
        // With no bitmaps nothing is shown, and only the dialog flag has changed.
        if (bitmaps.isEmpty()) return

        // The print UI is shown through the shared global dialog; its onDismiss does nothing, so
        // neither printing nor printDialogShown is changed when it closes.
        GlobalDialogController.show(
            GlobalDialogContent.PrintDialogContent(
                bitmaps = bitmaps,
                onDismiss = { }
            )
        )
    }

}
