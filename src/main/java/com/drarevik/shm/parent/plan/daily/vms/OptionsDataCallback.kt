/*
 * Handles a Retrofit call whose raw body is expected to hold check options. It parses the body
 * with Gson into NetWorkResponse and, when a successful result with data comes out, saves the
 * options and replaces the view model's grade list. Both callbacks first drop the path's entry
 * from RetrofitUtil.callMap(). onResponse sorts the parsed body by code: 1001, 103/105 (except on
 * the sign-in path) and 2007 stop early after dismissing loading or forcing logout, while other
 * codes go on to badge extras and conversion of the data node. Parse or conversion errors land in
 * the catch block, which builds a failure result from whatever code and message were read.
 */
package com.drarevik.shm.parent.plan.daily.vms

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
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
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The path serves both as the key removed from the call map and as the value compared with the
 * sign-in route. hideLoading decides whether the loading UI is dismissed on code 1001 and on
 * 103/105, and extractData selects whether the raw data node is also kept as a string.
 */
class OptionsDataCallback(
    private val path: String,
    private val hideLoading: Boolean,
    private val extractData: Boolean,
    private val viewModel: ChineseDailyWordsManageViewModel
) : Callback<ResponseBody> {

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removes this request's path from the call map through a safe call, so nothing happens
        // when callMap() returns null.
        RetrofitUtil.callMap()?.remove(path)
        val result = NetWorkResponse<CheckOptionsData>(
            "-1000",
            getString2(R.string.request_failed),
            status = NetWorkStatus.Failure
        )
        // The failure result is built without data, so options are saved and gradeOptions cleared
        // and refilled only if isSuccess() still holds and data is non-null.
        if (result.isSuccess() && result.data != null) {
            saveCheckOptions(result.data!!)
            viewModel.gradeOptions.clear()
            viewModel.gradeOptions.addAll(result.data?.grade!!)
        }
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap()?.remove(path)
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                var code = ""
                var msg = ""
                try {
                    // The body text is read once into bodyString and reused later for the raw data
                    // node, because an OkHttp ResponseBody can be consumed only once.
                    val bodyString = body.string()
                    val isNoLoading = path
                    val shouldHideLoading = hideLoading
                    val isMessageCountRequest = extractData

                    val gson = Gson()
                    // Parsing into the raw NetWorkResponse class leaves data as whatever untyped
                    // structure Gson builds, which is converted to CheckOptionsData further down.
                    val resp = gson.fromJson(bodyString, NetWorkResponse::class.java)

                    // Runs before any code check, so the server date is recorded for every parsed
                    // body, error codes included.
                    ServerDateStore.setServerDate(resp.serverDate)

                    Logger.error("-----", "---tag:::$isNoLoading---code::::${resp.code}")
                    // Code 1001 ends handling here, so badges and data are not processed.
                    if (resp.code == "1001") {
                        if (shouldHideLoading) {
                            Interfaces.userProvider.dismissLoading()
                        }
                        val result = NetWorkResponse<CheckOptionsData>(
                            resp.code,
                            resp.msg ?: "",
                            null,
                            status = NetWorkStatus.Failure,
                            serverDate = resp.serverDate
                        )

                        if (result.isSuccess() && result.data != null) {
                            saveCheckOptions(result.data!!)
                            viewModel.gradeOptions.clear()
                            viewModel.gradeOptions.addAll(result.data?.grade!!)
                        }

                        return
                    } else if (resp.code == "103" || resp.code == "105") {
                        // On the sign-in path, codes 103 and 105 are not handled here and fall
                        // through to badge and data handling below like any other code.
                        if (isNoLoading != "api/app/v1/user/signIn") { // 检查路径是否为 userSignIn
                            val result = NetWorkResponse<CheckOptionsData>(
                                resp.code,
                                resp.msg ?: "",
                                null,
                                status = NetWorkStatus.Failure,
                                serverDate = resp.serverDate
                            )
                            if (result.isSuccess() && result.data != null) {
                                saveCheckOptions(result.data!!)
                                viewModel.gradeOptions.clear()
                                viewModel.gradeOptions.addAll(result.data?.grade!!)
                            }

                            // Both branches return; the flag only decides whether loading is
                            // dismissed first.
                            if (shouldHideLoading) {
                                Interfaces.userProvider.dismissLoading()
                                return
                            }
                            return
                        }
                    } else if (resp.code == "2007") {
                        // Forced logout happens before the result is built and regardless of any
                        // data in the body.
                        Interfaces.userProvider.onForceLogout()
                        val result = NetWorkResponse<CheckOptionsData>(
                            "2007",
                            resp.msg ?: "",
                            null,
                            status = NetWorkStatus.Failure,
                            serverDate = resp.serverDate
                        )
                        if (!result.isSuccess() || result.data == null) return
                        saveCheckOptions(result.data!!)
                        viewModel.gradeOptions.clear()
                        viewModel.gradeOptions.addAll(result.data?.grade!!)

                        return
                    }

                    if (resp.extra != null) {
                        // Medals are replaced only when the badge list is non-empty; a null or
                        // empty list leaves the current medals untouched and sends no change
                        // notice.
                        if (resp.extra?.type == "badge") {
                            val medals = resp.extra?.data
                            if (!medals.isNullOrEmpty()) {
                                val userProvider = Interfaces.userProvider
                                userProvider.medals.clear()
                                userProvider.medals.addAll(resp.extra?.data!!)
                                userProvider.notifyMedalsChanged()
                            }
                        }
                    }

                    // A body without data returns here, so the conversion below never sees a null
                    // data node.
                    if (resp.data == null) {
                        val result = NetWorkResponse<CheckOptionsData>(
                            resp.code ?: "-1000",
                            resp.msg ?: "",
                            null,
                            status = NetWorkStatus.Success,
                            serverDate = resp.serverDate
                        )
                        if (!result.isSuccess() || result.data == null) return
                        saveCheckOptions(result.data!!)
                        viewModel.gradeOptions.clear()
                        viewModel.gradeOptions.addAll(result.data?.grade!!)
                        return
                    }

                    // These are assigned only now, so an exception thrown earlier reaches the
                    // catch block with an empty code and message.
                    msg = resp.msg ?: ""
                    code = resp.code ?: ""

                    // The anonymous subclass keeps the generic type so Gson can deserialize into
                    // CheckOptionsData.
                    val dataType = object : TypeToken<CheckOptionsData>() {}.type

                    // Round-trips data through JSON to turn the untyped structure into
                    // CheckOptionsData; a null result makes the !! throw, which the catch block
                    // turns into a failure result.
                    val data = gson.fromJson<CheckOptionsData>(gson.toJson(resp.data), dataType)!!

                    // Only when extractData was passed does the body's data node also travel as
                    // stringData.
                    if (isMessageCountRequest) {
                        // Raw "data" node of the body, kept as a string
                        val jsonData = JsonParser.parseString(bodyString).asJsonObject.get("data")
                        // Objects and arrays are re-serialized to JSON text, a primitive gives its
                        // string value, and JSON null gives an empty string; for example, a data
                        // value of 5 becomes "5".
                        val extraData = when {
                            jsonData.isJsonObject -> {
                                val jsonObject: JsonObject = jsonData.asJsonObject
                                Gson().toJson(jsonObject)
                            }

                            jsonData.isJsonArray -> {
                                val jsonArray: JsonArray = jsonData.asJsonArray
                                Gson().toJson(jsonArray)
                            }

                            jsonData.isJsonPrimitive -> jsonData.asString
                            jsonData.isJsonNull -> ""
                            else -> ""
                        }
                        val result = NetWorkResponse<CheckOptionsData>(
                            resp.code ?: "-1000",
                            resp.msg ?: "",
                            data,
                            stringData = extraData,
                            status = NetWorkStatus.Success,
                            serverDate = resp.serverDate
                        )
                        if (!result.isSuccess() || result.data == null) return
                        saveCheckOptions(result.data!!)
                        viewModel.gradeOptions.clear()
                        viewModel.gradeOptions.addAll(result.data?.grade!!)
                    } else {
                        val result = NetWorkResponse<CheckOptionsData>(
                            resp.code ?: "-1000",
                            resp.msg ?: "",
                            data,
                            status = NetWorkStatus.Success,
                            serverDate = resp.serverDate
                        )
                        if (!result.isSuccess() || result.data == null) return
                        saveCheckOptions(result.data!!)
                        viewModel.gradeOptions.clear()
                        viewModel.gradeOptions.addAll(result.data?.grade!!)
                    }

                } catch (e: Exception) {
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // Falls back to -1001 and the request_failed text when the failure came before
                    // code and msg were set; after that point, values such as code "200" with msg
                    // "ok" are kept.
                    val finalCode = code.ifEmpty { "-1001" }
                    val finalMsg = if (msg.isEmpty()) getString2(R.string.request_failed) else msg
                    val result = NetWorkResponse<CheckOptionsData>(
                        finalCode,
                        finalMsg,
                        status = NetWorkStatus.Failure
                    )
                    if (result.isSuccess() && result.data != null) {
                        saveCheckOptions(result.data!!)
                        viewModel.gradeOptions.clear()
                        viewModel.gradeOptions.addAll(result.data?.grade!!)
                    }
                }
            } else {
                // A successful HTTP response with no body yields a -1000 failure result.
                val result = NetWorkResponse<CheckOptionsData>(
                    "-1000",
                    getString2(R.string.request_failed),
                    status = NetWorkStatus.Failure
                )
                if (result.isSuccess() && result.data != null) {
                    saveCheckOptions(result.data!!)
                    viewModel.gradeOptions.clear()
                    viewModel.gradeOptions.addAll(result.data?.grade!!)
                }
            }
        } else {
            // A non-2xx HTTP status becomes the result code as text, so 404 becomes "404", with
            // the HTTP message as msg.
            val result = NetWorkResponse<CheckOptionsData>(
                response.code().toString(),
                response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            if (!result.isSuccess() || result.data == null) return
            saveCheckOptions(result.data!!)
            viewModel.gradeOptions.clear()
            viewModel.gradeOptions.addAll(result.data?.grade!!)
        }
    }
}
