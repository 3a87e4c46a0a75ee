/*
 * Posts the recognition images and the session id to the OCR match endpoint. Every way that
 * request can end is turned into a NetWorkResponse<PicRecogResultBean>, which is passed to
 * handleRecognitionResponse together with the caller's snapshots and coordinate scales. The call
 * is enqueued, not awaited, so the result arrives later through the Retrofit callback. While the
 * request is in flight, the call is kept in RetrofitUtil.activeCalls under the endpoint path.
 * Server codes 1001, 103/105 and 2007 also trigger logout or the token-expired hook next to the
 * failure they report.
 */
package com.drarevik.pratices.ui.photorecg

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Returns as soon as the request is enqueued; every outcome later launches
 * handleRecognitionResponse on the main dispatcher.
 */
internal suspend fun PhotoRecogViewmodel.recognizePicsMatch(
    images: List<PicRecogImagePram>,
    snapshots: List<PreviewBitmapBean>,
    coordinateScales: HashMap<String, Pair<Float, Float>>
) {
    // Fixed flags: logoutOnError makes the 1001 and 103/105 branches log out, and needDataJson
    // decides whether the raw data JSON is also copied into stringData.
    val logoutOnError = true
    val needDataJson = false
    // Serves as the request path, as the key in the active-call map and as the value compared with
    // the sign-in path below.
    val tag = "api/app/v1/ocr/match"
    val params = mapOf(
        "sessionId" to sessionId,
        "images" to images
    )
    val call = RetrofitUtil.service().post(tag, params)
    // Lets the in-flight request be found by its path; both callbacks remove this entry before
    // doing anything else.
    RetrofitUtil.activeCalls()[tag] = call
    call.enqueue(object : Callback<ResponseBody> {
        override fun onResponse(
            call: Call<ResponseBody>,
            response: Response<ResponseBody>
        ) {
            RetrofitUtil.activeCalls()?.remove(tag)
            // Filled only once a data payload is found, so the catch block can still report the
            // server's code and message if mapping fails. For example, code "200" with data that
            // fails to convert gives a failure with code "200" rather than "-1001".
            var errorMsg = ""
            var errorCode = ""
            if (response.isSuccessful) {
                val body = response.body()
                // A successful HTTP status with no body is reported as failure code -1000.
                if (body == null) {
                    val result = NetWorkResponse<PicRecogResultBean>(
                        code = "-1000",
                        msg = getString2(R.string.a),
                        status = NetWorkStatus.Failure
                    )
                    // Launching in viewModelScope on Main runs the handler on the main thread and
                    // skips it once the view model is cleared.
                    viewModelScope.launch(Dispatchers.Main) {
                        handleRecognitionResponse(result, snapshots, coordinateScales)
                    }
                    return
                }
                try {
                    // A ResponseBody can be read only once, so the text is kept for both Gson
                    // parses and the optional JsonParser pass.
                    val responseStr = body.string()
                    val gson = Gson()
                    // Parsed first as a raw NetWorkResponse so that code, extra and serverDate can
                    // be checked before data is mapped to the concrete type.
                    val localData = gson.fromJson(responseStr, NetWorkResponse::class.java)
                    // The server date is stored for every parsed response, including the error
                    // branches below.
                    ServerDateStore.setServerDate(localData.serverDate)
                    Logger.error("-----", "---tag:::$tag---code::::${localData.code}")
                    // In this branch the logout happens before the failure is dispatched.
                    if (localData.code == "1001") {
                        if (logoutOnError) { Interfaces.userProvider.logout() }
                        val result = NetWorkResponse<PicRecogResultBean>(
                            code = localData.code,
                            msg = localData.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = localData.serverDate
                        )
                        viewModelScope.launch(Dispatchers.Main) {
                            handleRecognitionResponse(result, snapshots, coordinateScales)
                        }
                        return
                    } else if ((localData.code == "103" ||
                                localData.code == "105") && tag != "api/app/v1/user/signIn"
                    ) {
                        // For codes 103 and 105 the failure is dispatched first and the logout
                        // follows.
                        val result = NetWorkResponse<PicRecogResultBean>(
                            code = localData.code,
                            msg = localData.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = localData.serverDate
                        )
                        viewModelScope.launch(Dispatchers.Main) {
                            handleRecognitionResponse(result, snapshots, coordinateScales)
                        }
                        if (logoutOnError) { Interfaces.userProvider.logout() }
                        return
                    } else if (localData.code == "2007") {
                        // Code 2007 calls onTokenExpired instead of logging out, then reports a
                        // failure that carries that code.
                        Interfaces.userProvider.onTokenExpired()
                        val result = NetWorkResponse<PicRecogResultBean>(
                            code = "2007",
                            msg = localData.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = localData.serverDate
                        )
                        viewModelScope.launch(Dispatchers.Main) {
                            handleRecognitionResponse(result, snapshots, coordinateScales)
                        }
                        return
                    }
                    // A non-empty badge list in extra replaces the user's medals and notifies
                    // listeners, while an empty list leaves the medals unchanged. This runs for
                    // any code that reaches this point, whether or not data is present.
                    if (localData.extra?.type == "badge" && localData.extra?.data is List<*>) {
                        if ((localData.extra?.data as List<*>).isNotEmpty()) {
                            Interfaces.userProvider.medals.clear()
                            Interfaces.userProvider.medals.addAll(localData.extra?.data as List<MedalBean>)
                            Interfaces.userProvider.notifyMedalsChanged()
                        }
                    }
                    if (localData.data != null) {
                        errorMsg = localData.msg ?: ""
                        errorCode = localData.code ?: ""
                        // Gson first read data as a generic structure, so it is written back to
                        // JSON and read again with the TypeToken to get a PicRecogResultBean.
                        val type = object : TypeToken<PicRecogResultBean>() {}.type
                        val recogResult = gson.fromJson<PicRecogResultBean>(gson.toJson(localData.data), type)!!
                        val result = if (needDataJson) {
                            val data = JsonParser.parseString(responseStr).asJsonObject.get("data")
                            // stringData holds data as text: objects and arrays are re-serialized,
                            // primitives use their string value, and JSON null becomes an empty
                            // string.
                            val dataStr = when {
                                data.isJsonObject -> Gson().toJson(data.asJsonObject)
                                data.isJsonArray -> Gson().toJson(data.asJsonArray)
                                data.isJsonPrimitive -> data.asString
                                data.isJsonNull -> ""
                                else -> ""
                            }
                            NetWorkResponse(
                                code = localData.code ?: "-1000",
                                msg = localData.msg ?: "",
                                data = recogResult,
                                stringData = dataStr,
                                status = NetWorkStatus.Success,
                                serverDate = localData.serverDate
                            )
                        } else {
                            NetWorkResponse(
                                code = localData.code ?: "-1000",
                                msg = localData.msg ?: "",
                                data = recogResult,
                                status = NetWorkStatus.Success,
                                serverDate = localData.serverDate
                            )
                        }
                        viewModelScope.launch(Dispatchers.Main) {
                            handleRecognitionResponse(result, snapshots, coordinateScales)
                        }
                        return
                    } else {
                        // A response without data still counts as Success, so the handler gets the
                        // code and message but no result.
                        val result = NetWorkResponse<PicRecogResultBean>(
                            code = localData.code ?: "-1000",
                            msg = localData.msg ?: "",
                            status = NetWorkStatus.Success,
                            serverDate = localData.serverDate
                        )
                        viewModelScope.launch(Dispatchers.Main) {
                            handleRecognitionResponse(result, snapshots, coordinateScales)
                        }
                        return
                    }
                } catch (e: Exception) {
                    // Any exception from reading, parsing or converting the body ends here and is
                    // reported as a failure.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // Uses -1001 and the generic string only when no data payload was reached
                    // before the exception.
                    val result = NetWorkResponse<PicRecogResultBean>(
                        code = if (errorCode.isEmpty()) "-1001" else errorCode,
                        msg = if (errorMsg.isEmpty()) getString2(R.string.a) else errorMsg,
                        status = NetWorkStatus.Failure
                    )
                    viewModelScope.launch(Dispatchers.Main) {
                        handleRecognitionResponse(result, snapshots, coordinateScales)
                    }
                    return
                }
            }
            // Reached only for non-2xx HTTP statuses, because every successful path returns above.
            // A 500 response becomes code "500" with the HTTP reason phrase.
            val result = NetWorkResponse<PicRecogResultBean>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            viewModelScope.launch(Dispatchers.Main) {
                handleRecognitionResponse(result, snapshots, coordinateScales)
            }
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            RetrofitUtil.activeCalls()?.remove(tag)
            // Transport errors and cancelled calls get the same -1000 code and generic message as
            // an empty body.
            val result = NetWorkResponse<PicRecogResultBean>(
                code = "-1000",
                msg = getString2(R.string.a),
                status = NetWorkStatus.Failure
            )
            viewModelScope.launch(Dispatchers.Main) {
                handleRecognitionResponse(result, snapshots, coordinateScales)
            }
        }
    })
}
