/*
 * Turns every outcome of a Retrofit call registered under tag into one
 * ErrHighRateAndWeakViewModel.forwardResult call, which carries the request's type and requestId
 * plus the built response's stringData and isSuccess. Transport errors, non-2xx replies and empty
 * bodies become Failure responses. Otherwise the body is parsed as a NetWorkResponse envelope and
 * the server date is stored. Server codes 1001, 103/105 and 2007 then trigger logout or
 * token-expiry handling before a Failure is forwarded. Any other reply may refresh the shared
 * medal list and is forwarded as Success, with its payload re-read as generic JSON; any exception
 * along this path is reported as Failure.
 */
package com.drarevik.pratices.ui.tools.errhighrate

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * logoutOnFailure decides whether the session-ending codes also call logout; extractData decides
 * whether the raw data field of the body is copied into stringData.
 */
class LessonDistributionCallback(
    private val tag: String,
    private val logoutOnFailure: Boolean,
    private val extractData: Boolean,
    private val viewModel: ErrHighRateAndWeakViewModel,
    private val request: ShareUiHighRateErrAndWeakRequest
) : Callback<ResponseBody> {

    /**
     * Called when no HTTP reply arrived at all; it reports the fixed code -1000 with the localized
     * network_error text, the same values used for an empty body.
     */
    override fun onFailure(call: Call<ResponseBody>, throwable: Throwable) {
        // The call registered under tag is dropped first on every path, so the map does not keep
        // calls that have finished.
        RetrofitUtil.getCallMap()?.remove(tag)
        val response = NetWorkResponse<Any>(
            code = "-1000",
            msg = getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        // forwardResult receives only stringData and isSuccess, so code and msg set above matter
        // only as far as NetWorkResponse reflects them in those two values.
        ErrHighRateAndWeakViewModel.forwardResult(
            viewModel, request.type, request.requestId, response.stringData, response.isSuccess
        )
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.getCallMap()?.remove(tag)
        // Non-2xx replies skip body parsing and go to the else branch, where the HTTP status
        // becomes the code; for example, 404 becomes "404".
        if (response.isSuccessful) {
            // A 2xx reply can still have no body; the return inside run leaves onResponse itself,
            // not just the block.
            val body = response.body() ?: run {
                val response = NetWorkResponse<Any>(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                ErrHighRateAndWeakViewModel.forwardResult(
                    viewModel, request.type, request.requestId, response.stringData, response.isSuccess
                )
                return
            }
            // msg and serverCode stay empty until the payload is known to be non-null. A failure
            // while reading or parsing the body therefore reports -1001 and network_error, while
            // one during payload conversion keeps the server's code and message.
            var msg = ""
            var serverCode = ""
            try {
                // string() consumes the body once; the same text serves the envelope parse and,
                // with extractData, the second raw parse.
                val data = body.string()
                val result = Gson()
                // For empty text Gson returns null here, so the next line throws and the catch
                // reports -1001.
                val rt = result.fromJson(data, NetWorkResponse::class.java)

                // The server date is stored for every parsed reply before any code check,
                // including replies that end in logout.
                ServerDateStore.setServerDate(rt.serverDate)
                Logger.error("-----", "---tag:::${tag}---code::::${rt.code}")
                // Only the first matching branch runs. The first three forward and return, while
                // the badge branch falls through to the payload handling below. A 103 or 105 under
                // the sign-in tag skips the session branch and continues like any other code.
                when {
                    rt.code == "1001" -> {
                        // Here logout happens before the result is forwarded, whereas the 103/105
                        // branch forwards first and logs out afterwards.
                        if (logoutOnFailure) {
                            Interfaces.serviceImpl().logout()
                        }
                        val response = NetWorkResponse<Any>(
                            rt.code,
                            rt.msg ?: "",
                            null,
                            status = NetWorkStatus.Failure,
                            serverDate = rt.serverDate
                        )
                        ErrHighRateAndWeakViewModel.forwardResult(
                            viewModel, request.type, request.requestId, response.stringData, response.isSuccess
                        )
                        return
                    }

                    (rt.code == "103" || rt.code == "105") && tag != "api/app/v1/user/signIn" -> {
                        val response = NetWorkResponse<Any>(
                            rt.code,
                            rt.msg ?: "",
                            null,
                            status = NetWorkStatus.Failure,
                            serverDate = rt.serverDate
                        )
                        ErrHighRateAndWeakViewModel.forwardResult(
                            viewModel, request.type, request.requestId, response.stringData, response.isSuccess
                        )
                        if (logoutOnFailure) {
                            Interfaces.serviceImpl().logout()
                        }
                        return
                    }

                    rt.code == "2007" -> {
                        // Token expiry is signalled whatever logoutOnFailure says.
                        Interfaces.serviceImpl().onTokenExpired()
                        val response = NetWorkResponse<Any>(
                            "2007", rt.msg ?: "", null,
                            status = NetWorkStatus.Failure,
                            serverDate = rt.serverDate
                        )
                        ErrHighRateAndWeakViewModel.forwardResult(
                            viewModel, request.type, request.requestId, response.stringData, response.isSuccess
                        )
                        return
                    }

                    rt.extra?.type == "badge" -> {
                        // The shared medal list is replaced wholesale only when the extra data is
                        // non-empty; an empty list leaves the previous medals in place.
                        if (rt.extra?.data?.isNotEmpty() == true) {
                            Interfaces.serviceImpl().getMedalList().clear()
                            Interfaces.serviceImpl().getMedalList().addAll(rt.extra?.data!!)
                            Interfaces.serviceImpl().onMedalListUpdated()
                        }
                    }
                }
                // A reply without data still counts as Success, and its code falls back to -1000
                // when the server sent none.
                if (rt.data == null) {
                    val response = NetWorkResponse<Any>(
                        rt.code ?: "-1000",
                        rt.msg ?: "",
                        null,
                        status = NetWorkStatus.Success,
                        serverDate = rt.serverDate
                    )
                    ErrHighRateAndWeakViewModel.forwardResult(
                        viewModel, request.type, request.requestId, response.stringData, response.isSuccess
                    )
                    return
                }
                msg = rt.msg ?: ""
                serverCode = rt.code ?: ""
                val theType = object : TypeToken<Any>() {}.type
                // Round-trips data through JSON with the Any type token, so Gson rebuilds it as
                // generic maps, lists and primitives. A null result fails the !! and lands in the
                // catch with the saved code and message.
                val bean = result.fromJson<Any?>(result.toJson(rt.data), theType)!!
                if (extractData) {
                    // Parses the original text again so data is taken as the server sent it, not
                    // as the re-serialized copy.
                    val jsonObject = JsonParser.parseString(data).asJsonObject
                    val jsonElement = jsonObject["data"]
                    // Objects and arrays are re-serialized compactly and a primitive is taken as
                    // its string form, so the number 5 gives "5" and a JSON string gives its text
                    // without quotes.
                    val rawDataString = when {
                        jsonElement.isJsonObject -> {
                            Gson().toJson(jsonElement.asJsonObject)
                        }

                        jsonElement.isJsonArray -> {
                            Gson().toJson(jsonElement.asJsonArray)
                        }

                        jsonElement.isJsonPrimitive -> {
                            jsonElement.asString
                        }

                        jsonElement.isJsonNull -> {
                            ""
                        }

                        else -> ""
                    }
                    val response = NetWorkResponse(
                        rt.code ?: "-1000",
                        rt.msg ?: "",
                        bean,
                        stringData = rawDataString,
                        status = NetWorkStatus.Success,
                        serverDate = rt.serverDate
                    )
                    ErrHighRateAndWeakViewModel.forwardResult(
                        viewModel, request.type, request.requestId, response.stringData, response.isSuccess
                    )
                } else {
                    // No stringData is passed here, so what is forwarded is whatever
                    // NetWorkResponse holds by default.
                    val response = NetWorkResponse(
                        rt.code ?: "-1000",
                        rt.msg ?: "",
                        bean,
                        status = NetWorkStatus.Success,
                        serverDate = rt.serverDate
                    )
                    ErrHighRateAndWeakViewModel.forwardResult(
                        viewModel, request.type, request.requestId, response.stringData, response.isSuccess
                    )
                }
            } catch (e: Exception) {
                //对所有情况的错误处理
                Logger.error("RetrofitUtil", e.message ?: "")
                // Example: a body that is not JSON throws in fromJson before serverCode is set, so
                // the Failure carries -1001 and the network_error text.
                val errorResponse = NetWorkResponse<Any>(
                    code = if (serverCode.isNullOrEmpty()) "-1001" else serverCode,
                    msg = if (msg.isNullOrEmpty()) getString2(R.string.network_error) else msg,
                    status = NetWorkStatus.Failure
                )
                ErrHighRateAndWeakViewModel.forwardResult(
                    viewModel, request.type, request.requestId, errorResponse.stringData, errorResponse.isSuccess
                )
            }
        } else {
            // 网络错误
            val response = NetWorkResponse<Any>(
                response.code().toString(),
                response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            ErrHighRateAndWeakViewModel.forwardResult(
                viewModel, request.type, request.requestId, response.stringData, response.isSuccess
            )
        }
    }

}
