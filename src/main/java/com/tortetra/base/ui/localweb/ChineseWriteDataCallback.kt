/*
 * Bridges a Retrofit callback to a suspended coroutine, turning each reply into a single String
 * for the waiting continuation. Each outcome is wrapped in a NetWorkResponse. The continuation
 * resumes with its stringData when isSuccess holds and stringData is non-null, and with an empty
 * string otherwise. Before anything else, the pending call is dropped from RetrofitUtil.callMap
 * under its path. Parsed replies update ServerDateStore, then specific codes trigger logout or
 * token renewal through Interfaces.userProvider, and badge extras refresh the shared medal list.
 */
package com.tortetra.base.ui.localweb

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
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume

class ChineseWriteDataCallback<T>(
    private val path: String,
    private val logout: Boolean,
    private val rawData: Boolean,
    private val continuation: CancellableContinuation<String>
) : Callback<ResponseBody> {
    /**
     * Transport failure: the result gets the fixed code "-1000" and the network error text.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removes the entry keyed by path, so the map no longer holds this call once it has
        // finished.
        RetrofitUtil.callMap?.remove(path)
        val failed =
            NetWorkResponse<T>("-1000", getString2(R.string.network_error), status = NetWorkStatus.Failure)
        if (failed.isSuccess() && failed.stringData != null) continuation.resume(
            failed.stringData ?: ""
        )
        else continuation.resume("")
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(path)
        // HTTP status outside the success range: the HTTP code, for example 404 giving "404",
        // becomes the response code, and the body is never read.
        if (!response.isSuccessful) {
            val data = NetWorkResponse<T>(
                response.code().toString(),
                response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            if (data.isSuccess() && data.stringData != null) continuation.resume(
                data.stringData ?: ""
            )
            else continuation.resume("")
            return
        }
        // A successful status with no body is treated like a transport failure, with code "-1000".
        val body = response.body() ?: run {
            val data = NetWorkResponse<T>("-1000", getString2(R.string.network_error), status = NetWorkStatus.Failure)
            if (data.isSuccess() && data.stringData != null) continuation.resume(
                data.stringData ?: ""
            )
            else continuation.resume("")
            return
        }
        // These are set only once a data node is present, so that if parsing throws after that
        // point the catch block can still report the server's code and message.
        var code = ""
        var message = ""
        try {
            // The body can be read only once, so the text is kept in bodyString and parsed again below for
            // rawData.
            val bodyString = body.string()
            val gson = Gson()
            val data = gson.fromJson(bodyString, NetWorkResponse::class.java)

            // Stored for every parsed reply before any code checks, so even rejected replies
            // update the server date.
            ServerDateStore.setServerDate(
                data.serverDate
            )


            Logger.error("-----", "---tag:::" + path +"---code::::"+data.code)
            // Code 1001 ends the session when logout is true, and the logout runs before the
            // continuation resumes.
            if (data.code == "1001") {
                if (logout) {
                    Interfaces.userProvider.logout()
                }
                val result = NetWorkResponse<T>(
                    data.code,
                    data.msg ?: "",
                    serverDate = data.serverDate,
                    status = NetWorkStatus.Failure
                )
                if (result.isSuccess() && result.stringData != null) continuation.resume(result.stringData ?: "") else continuation.resume(
                    ""
                )
                return
            }
            // Codes 103 and 105 end the session everywhere except the sign-in path, where they
            // fall through to normal handling. Here the continuation resumes before logout is
            // called.
            if (data.code == "103" || data.code == "105") {
                if (path != "api/app/v1/user/signIn") {
                    val result = NetWorkResponse<T>(
                        data.code,
                        data.msg ?: "",
                        serverDate = data.serverDate,
                        status = NetWorkStatus.Failure
                    )
                    if (result.isSuccess() && result.stringData != null) continuation.resume(
                        result.stringData ?: ""
                    ) else continuation.resume("")
                    if (logout) {
                        Interfaces.userProvider.logout()
                    }
                    return
                }
            }
            // Code 2007 calls applyToken on the user provider and returns a failure result that
            // keeps the same code.
            if (data.code == "2007") {
                Interfaces.userProvider.applyToken()

                val result = NetWorkResponse<T>(
                    "2007",
                    data.msg ?: "",
                    serverDate = data.serverDate,
                    status = NetWorkStatus.Failure
                )
                if (result.isSuccess() && result.stringData != null) continuation.resume(
                    result.stringData ?: ""
                ) else continuation.resume("")
                return
            }
            // A badge extra with a non-empty list replaces the medal list in place, clearing it
            // first so no stale medals remain, then calls notifyMedalsChanged.
            if (data.extra?.type == "badge") {
                if (!data.extra?.data.isNullOrEmpty()) {
                    Interfaces.userProvider.getMedalList().clear()
                    Interfaces.userProvider.getMedalList()
                        .addAll(data.extra!!.data!!)
                    Interfaces.userProvider.notifyMedalsChanged()
                }
            }
            if (data.data != null) {
                message = data.msg ?: ""
                code = data.code ?: ""
                // The data node is re-serialised and parsed as T, and the !! makes a null parse
                // throw into the catch block.
                val arrayType = object : TypeToken<T>() {}.type
                val string = gson.toJson(data.data)
                val parsedData = gson.fromJson<T>(string, arrayType)!!
                if (rawData) {
                    // Keep the raw "data" node as text alongside the parsed value
                    val element = JsonParser.parseString(bodyString).asJsonObject.get("data")
                    // Objects and arrays are re-serialised as JSON text, and a primitive yields
                    // its text, so "data": 5 gives "5". A JSON null becomes an empty string.
                    val rawDataJson = if (element.isJsonObject) {
                        val jsonObject = element.asJsonObject
                        Gson().toJson(jsonObject)
                    } else if (element.isJsonArray) {
                        val jsonArray = element.asJsonArray
                        Gson().toJson(jsonArray)
                    } else if (element.isJsonPrimitive) {
                        element.asString
                    } else if (element.isJsonNull) {
                        ""
                    } else {
                        ""
                    }
                    val result = NetWorkResponse<T>(
                        data.code ?: "-1000",
                        data.msg ?: "",
                        parsedData,
                        stringData = rawDataJson,
                        status = NetWorkStatus.Success,
                        serverDate = data.serverDate
                    )
                    if (result.isSuccess() && result.stringData != null) continuation.resume(
                        result.stringData ?: ""
                    ) else continuation.resume("")
                } else {
                    val result = NetWorkResponse<T>(
                        data.code ?: "-1000",
                        data.msg ?: "",
                        parsedData,status = NetWorkStatus.Success,
                        serverDate = data.serverDate
                    )
                    if (result.isSuccess() && result.stringData != null) continuation.resume(
                        result.stringData ?: ""
                    ) else continuation.resume("")
                }
            } else {
                // With no data node, the reply becomes a success result with no parsed value.
                val result = NetWorkResponse<T>(
                    data.code ?: "-1000",
                    data.msg ?: "",
                    status = NetWorkStatus.Success,
                    serverDate = data.serverDate
                )
                if (result.isSuccess() && result.stringData != null) continuation.resume(
                    result.stringData ?: ""
                ) else continuation.resume("")
            }
        } catch (e: Exception) {
            Logger.error("RetrofitUtil", e.message ?: "")
            // If the body is not valid JSON, code is still empty, so the result carries "-1001"
            // and the network error text.
            val result = NetWorkResponse<T>(
                if (code.isEmpty()) "-1001" else code,
                if (message.isEmpty()) (getString2(R.string.network_error)) else message,
                status = NetWorkStatus.Failure
            )
            if (result.isSuccess() && result.stringData != null) continuation.resume(
                result.stringData ?: ""
            ) else continuation.resume("")
        }
    }
}
