/*
 * Handles the Retrofit result of a check-options request. Each outcome first removes the URL from
 * RetrofitUtil's call map, then is wrapped as a NetWorkResponse of CheckOptionsData. A wrapper is
 * stored with saveCheckOptions, and its grades placed in UnitPracticeViewModel, only when its
 * isSuccess() is true and its data is non-null. A successful body is read once as text and records
 * the server date. It is then routed by its code to login expiry, the 2007 handler, medal updates
 * or typed parsing.
 */
package com.drarevik.pratices.ui.specail.unit

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CheckOptionsData
import com.tortetra.base.saveCheckOptions
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * url is both the key removed from the call map and the value compared against the sign-in path.
 * hideLoading gates the login-expired callback, and returnRawData adds the raw text of the data
 * field to the wrapper.
 */
class OptionsCallback(
    private val url: String,
    private val hideLoading: Boolean, private val returnRawData: Boolean,
    private val viewModel: UnitPracticeViewModel
) : Callback<ResponseBody> {
    /**
     * On a transport failure the call is dropped from the map and a -1000 failure wrapper is built
     * with the string resource as its message.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.getCallMap()?.remove(url)

        val failureResponse = NetWorkResponse<CheckOptionsData>(
            "-1000", getString2(R.string.a), null,
            null, null, null, NetWorkStatus.Failure, null
        )
        if (failureResponse.isSuccess() && failureResponse.data != null) {
            saveCheckOptions(failureResponse.data!!)
            // Clearing before addAll means the view model's list is replaced by the new grades,
            // not appended to.
            viewModel.gradeOptions.clear()
            viewModel.gradeOptions.addAll(failureResponse.data?.grade!!)
        }
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // The call is removed before any parsing, so the entry is cleared even when parsing throws
        // or an early return is taken.
        RetrofitUtil.getCallMap()?.remove(url)
        if (response.isSuccessful) {
            response.body()?.let { body ->
                var tempMsg = ""
                // tempCode and tempMsg are filled only once data is known to be present, so the
                // catch block can report the server's code and message if the later typed parse
                // fails.
                var tempCode = ""
                try {
                    // body.string() reads the whole stream and can be consumed only once, so the
                    // text is kept in data for the raw-data extraction below.
                    val data = body.string()
                    val gson = Gson()
                    // The body is parsed against the raw class, so the data field is not yet typed
                    // as CheckOptionsData here.
                    val netWorkResponse = gson.fromJson(data, NetWorkResponse::class.java)
                    // The server date is recorded for every parsed body, before any code check,
                    // including the error codes handled next.
                    ServerDateStore.setServerDate(netWorkResponse.serverDate)
                    Logger.error("-----", "---tag:::$url---code::::${netWorkResponse.code}")
                    // Code 1001 triggers login expiry only when hideLoading is set, and the
                    // data-less failure wrapper ends the handling.
                    if (netWorkResponse.code == "1001") {
                        if (hideLoading) Interfaces.getUserProvider().onLoginExpired()
                        val newResponse = NetWorkResponse<CheckOptionsData>(
                            netWorkResponse.code,
                            netWorkResponse.msg ?: "",
                            null,
                            null,
                            null,
                            null,
                            NetWorkStatus.Failure,
                            netWorkResponse.serverDate
                        )
                        if (!newResponse.isSuccess() || newResponse.data == null) {
                            return
                        }
                        saveCheckOptions(newResponse.data!!)
                        viewModel.gradeOptions.clear()
                        viewModel.gradeOptions.addAll(newResponse.data?.grade!!)
                        return
                    }
                    // Codes 103 and 105 are treated as login expiry except on the sign-in path.
                    // There they fall through to the badge and data checks like any other code.
                    if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") && url != "api/app/v1/user/signIn") {
                        val newResponse = NetWorkResponse<CheckOptionsData>(
                            netWorkResponse.code,
                            netWorkResponse.msg ?: "",
                            null,
                            null,
                            null,
                            null,
                            NetWorkStatus.Failure,
                            netWorkResponse.serverDate
                        )
                        if (newResponse.isSuccess() && newResponse.data != null) {
                            saveCheckOptions(newResponse.data!!)
                            viewModel.gradeOptions.clear()
                            viewModel.gradeOptions.addAll(newResponse.data?.grade!!)
                        }
                        if (hideLoading) Interfaces.getUserProvider().onLoginExpired()
                        return
                    }
                    // Code 2007 invokes the user provider's handler whatever hideLoading is, then
                    // stops.
                    if (netWorkResponse.code == "2007") {
                        Interfaces.getUserProvider().handleCode2007()
                        val newResponse = NetWorkResponse<CheckOptionsData>(
                            "2007",
                            netWorkResponse.msg ?: "",
                            null,
                            null,
                            null,
                            null,
                            NetWorkStatus.Failure,
                            netWorkResponse.serverDate
                        )
                        if (!newResponse.isSuccess() || newResponse.data == null) {
                            return
                        }
                        saveCheckOptions(newResponse.data!!)
                        viewModel.gradeOptions.clear()
                        viewModel.gradeOptions.addAll(newResponse.data?.grade!!)
                        return
                    }
                    // Badge extras replace the provider's medal list and notify it, while an empty
                    // or missing list leaves the current medals untouched. This runs before the
                    // data check, so it applies even when data is null.
                    if (netWorkResponse.extra != null && netWorkResponse.extra?.type == "badge") {
                        if (!netWorkResponse.extra?.data.isNullOrEmpty()) {
                            Interfaces.getUserProvider().getMedalList().clear()
                            Interfaces.getUserProvider().getMedalList().addAll(netWorkResponse.extra?.data!!)
                            Interfaces.getUserProvider().onMedalsReceived()
                        }
                    }
                    if (netWorkResponse.data != null) {
                        tempMsg = netWorkResponse.msg
                        tempCode = netWorkResponse.code
                        // The untyped data is serialized back to JSON and read with a TypeToken to
                        // get a CheckOptionsData instance. The !! turns a null result into an
                        // exception, which the catch below handles.
                        val classa: Type = object : TypeToken<CheckOptionsData>() {}.type
                        val cls = gson.fromJson<CheckOptionsData>(gson.toJson(netWorkResponse.data), classa)!!
                        if (returnRawData) {
                            // The original text is re-read rather than the parsed object, so the
                            // data field is passed on as sent. For example, {"data":[1,2]} gives
                            // [1,2], {"data":"abc"} gives abc and {"data":null} gives an empty
                            // string.
                            val jsonElement = JsonParser.parseString(data).asJsonObject["data"]
                            val rawData = when {
                                jsonElement.isJsonObject -> {
                                    jsonElement.asJsonObject.let { Gson().toJson(it) }
                                }

                                jsonElement.isJsonArray -> {
                                    val jsonArray = jsonElement.asJsonArray
                                    Gson().toJson(jsonArray)
                                }

                                jsonElement.isJsonPrimitive -> {
                                    jsonElement.asString // 直接返回字符串
                                }

                                jsonElement.isJsonNull -> {
                                    ""
                                }

                                else -> {
                                    ""
                                }
                            }
                            // The raw text goes in the sixth constructor slot beside the typed
                            // object, with a Success status, and a missing code becomes -1000.
                            val newResponse = NetWorkResponse<CheckOptionsData>(
                                netWorkResponse.code ?: "-1000",
                                netWorkResponse.msg ?: "",
                                cls,
                                null,
                                null,
                                rawData,
                                NetWorkStatus.Success,
                                netWorkResponse.serverDate
                            )
                            if (!newResponse.isSuccess() || newResponse.data == null) {
                                return
                            }
                            saveCheckOptions(newResponse.data!!)
                            viewModel.gradeOptions.clear()
                            viewModel.gradeOptions.addAll(newResponse.data?.grade!!)
                        } else {
                            // This is the same wrapper without the raw text.
                            val newResponse = NetWorkResponse<CheckOptionsData>(
                                netWorkResponse.code ?: "-1000",
                                netWorkResponse.msg ?: "",
                                cls,
                                null,
                                null,
                                null,
                                NetWorkStatus.Success,
                                netWorkResponse.serverDate
                            )
                            if (!newResponse.isSuccess() || newResponse.data == null) {
                                return
                            }
                            saveCheckOptions(newResponse.data!!)
                            viewModel.gradeOptions.clear()
                            viewModel.gradeOptions.addAll(newResponse.data?.grade!!)
                        }
                        return
                    }
                    // The body was parsed but carried no data, so nothing is stored and the grade
                    // options keep their previous values.
                    val newResponse = NetWorkResponse<CheckOptionsData>(
                        netWorkResponse.code ?: "-1000",
                        netWorkResponse.msg ?: "",
                        null,
                        null,
                        null,
                        null,
                        NetWorkStatus.Success,
                        netWorkResponse.serverDate
                    )
                    if (!newResponse.isSuccess() || newResponse.data == null) {
                        return
                    }
                    saveCheckOptions(newResponse.data!!)
                    viewModel.gradeOptions.clear()
                    viewModel.gradeOptions.addAll(newResponse.data?.grade!!)
                } catch (e: Exception) {
                    // The error is logged under the RetrofitUtil tag, with an empty message when
                    // the exception has none.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // The code falls back to -1001 and the message to the string resource unless
                    // tempCode and tempMsg were already filled.
                    val newResponse = NetWorkResponse<CheckOptionsData>(
                        if (tempCode.isNullOrEmpty()) "-1001" else tempCode,
                        if (tempMsg.isNullOrEmpty()) getString2(R.string.a) else tempMsg,
                        null,
                        null,
                        null,
                        null,
                        NetWorkStatus.Failure, null
                    )
                    if (newResponse.isSuccess() && newResponse.data != null) {
                        saveCheckOptions(newResponse.data!!)
                        viewModel.gradeOptions.clear()
                        viewModel.gradeOptions.addAll(newResponse.data?.grade!!)
                    }
                }
                // This return keeps a parsed body from reaching the null-body fallback below.
                return
            }

            // This is reached only when a 2xx response has no body, and it is reported as -1000
            // with the string resource message.
            val newResponse = NetWorkResponse<CheckOptionsData>(
                "-1000", getString2(R.string.a), null, null, null, null,
                NetWorkStatus.Failure, null
            )
            if (!newResponse.isSuccess() || newResponse.data == null) {
                return
            }
            saveCheckOptions(newResponse.data!!)
            viewModel.gradeOptions.clear()
            viewModel.gradeOptions.addAll(newResponse.data?.grade!!)
        } else {
            // For a non-2xx status the HTTP status code becomes the code string, so 404 gives
            // "404", and the HTTP reason phrase becomes the message.
            val newResponse = NetWorkResponse<CheckOptionsData>(
                response.code().toString(), response.message() ?: "", null, null, null, null,
                NetWorkStatus.Failure, null
            )
            if (!newResponse.isSuccess() || newResponse.data == null) {
                return
            }
            saveCheckOptions(newResponse.data!!)
            viewModel.gradeOptions.clear()
            viewModel.gradeOptions.addAll(newResponse.data?.grade!!)
        }
    }
}
