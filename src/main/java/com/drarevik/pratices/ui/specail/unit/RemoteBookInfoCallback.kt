/*
 * Turns the outcome of a Retrofit call into a value for a suspended coroutine: onFailure and
 * onResponse build a NetWorkResponse and resume the CancellableContinuation with its data on
 * success, or with null otherwise. A 2xx body is parsed with Gson, the server date is stored, and
 * the response code picks a branch. Some codes call logout or onLoginConflict on the user
 * provider. Other codes may refresh the medal list and convert the data node to the type from
 * RemoteBookInfoTypeToken. Both callbacks first remove the url's entry from RetrofitUtil's call
 * map, and exceptions while parsing end in a failure result.
 */
package com.drarevik.pratices.ui.specail.unit

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The url is both the key removed from the call map and the tag compared with the sign-in path;
 * logoutOnInvalid gates logout on codes 1001, 103 and 105; rawData asks for the data node's JSON
 * text to be kept as well.
 */
class RemoteBookInfoCallback(
    private val url: String,
    private val logoutOnInvalid: Boolean,
    private val rawData: Boolean,
    private val continuation: CancellableContinuation<Any?>
) : Callback<ResponseBody> {

    /**
     * Transport failures become a Failure response with code "-1000" and the network error text,
     * with no data.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removal happens before any resume in both callbacks, so the entry for this url is gone
        // by the time the caller continues.
        RetrofitUtil.getCallMap()?.remove(url)
        val networkResponse = NetWorkResponse<Any>(
            code = "-1000",
            msg = getString2(R.string.network_error),
            networkStatus = NetWorkStatus.Failure
        )
        // This is the resume rule at every exit: the caller gets the data only when isSuccess()
        // holds and data is non-null, and null otherwise, so the codes and messages built here
        // never reach the caller.
        if (networkResponse.isSuccess() && networkResponse.data != null) {
            continuation.resume(networkResponse.data!!)
        } else {
            continuation.resume(null)
        }
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.getCallMap()?.remove(url)
        if (response.isSuccessful) {
            // A 2xx reply with no body is handled like a transport failure, and the return skips
            // all parsing.
            val body = response.body() ?: run {
                val networkResponse = NetWorkResponse<Any>(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    networkStatus = NetWorkStatus.Failure
                )
                if (networkResponse.isSuccess() && networkResponse.data != null) {
                    continuation.resume(networkResponse.data!!)
                } else {
                    continuation.resume(null)
                }
                return
            }
            // These stay empty until a response with data is being converted; the catch block
            // falls back to its own values only for whichever one is still empty.
            var msg = ""
            var code = ""
            try {
                val result: String = body.string()
                val tag: String = url
                
                val gson = Gson()
                // The raw class is used, so data holds Gson's generic maps, lists or primitives
                // rather than a typed object.
                val resp = gson.fromJson(result, NetWorkResponse::class.java)
                
                // The server date is stored before branching, so error codes update it too.
                ServerDateStore.setServerDate(resp.serverDate)
                Logger.error("-----", "---tag:::" + tag + "---code::::" + resp.code)
                
                if (resp.code == "1001") {
                    // For 1001, logout runs before the caller is resumed.
                    if (logoutOnInvalid) {
                        Interfaces.getUserProvider().logout()
                    }
                    val networkResponse = NetWorkResponse<Any>(
                        code = resp.code,
                        msg = resp.msg ?: "",
                        networkStatus = NetWorkStatus.Failure,
                        serverDate = resp.serverDate
                    )
                    if (networkResponse.isSuccess() && networkResponse.data != null) {
                        continuation.resume(networkResponse.data!!)
                    } else {
                        continuation.resume(null)
                    }
                } else if ((resp.code == "103" || resp.code == "105") && tag != "api/app/v1/user/signIn") {
                    val networkResponse = NetWorkResponse<Any>(
                        code = resp.code,
                        msg = resp.msg ?: "",
                        networkStatus = NetWorkStatus.Failure,
                        serverDate = resp.serverDate
                    )
                    if (networkResponse.isSuccess() && networkResponse.data != null) {
                        continuation.resume(networkResponse.data!!)
                    } else {
                        continuation.resume(null)
                    }
                    // Unlike the 1001 branch, here the caller is resumed first and logout runs
                    // afterwards.
                    if (logoutOnInvalid) {
                        Interfaces.getUserProvider().logout()
                    }
                } else if (resp.code == "2007") {
                    // onLoginConflict is called for 2007 whatever logoutOnInvalid says.
                    Interfaces.getUserProvider().onLoginConflict()
                    val networkResponse = NetWorkResponse<Any>(
                        code = "2007",
                        msg = resp.msg ?: "",
                        networkStatus = NetWorkStatus.Failure,
                        serverDate = resp.serverDate
                    )
                    if (networkResponse.isSuccess() && networkResponse.data != null) {
                        continuation.resume(networkResponse.data!!)
                    } else {
                        continuation.resume(null)
                    }
                } else {
                    // The medal list is replaced only when extra has type "badge" and its data is
                    // a non-empty collection; an empty or non-collection payload leaves the list
                    // as it was.
                    if (resp.extra != null && resp.extra!!.type == "badge" && (resp.extra!!.data as? Collection<*>)?.isEmpty() == false) {
                        // The list returned by getMedalList is cleared and refilled in place, and
                        // only then is onMedalsUpdated called.
                        Interfaces.getUserProvider().getMedalList().clear()
                        Interfaces.getUserProvider().getMedalList().addAll(resp.extra!!.data as MutableList<MedalBean>)
                        Interfaces.getUserProvider().onMedalsUpdated()
                    }
                    
                    if (resp.data != null) {
                        msg = resp.msg ?: ""
                        code = resp.code ?: ""
                        val type: Type = RemoteBookInfoTypeToken().type
                        // Writing the generic data back to JSON and parsing it with the token's
                        // Type turns the maps and lists into the target type; if this fails, the
                        // catch keeps the code and msg set just above.
                        val remoteData: Any = gson.fromJson(gson.toJson(resp.data), type)
                        
                        if (rawData) {
                            // The "data" node is also kept as its raw JSON text
                            val jsonObject = JsonParser.parseString(result).asJsonObject
                            val dataObject = jsonObject.get("data")
                            var jsonString = ""
                            // Examples: {"id":1} becomes the string {"id":1}; a JSON string "abc"
                            // becomes abc without quotes; the number 5 becomes "5"; JSON null
                            // becomes "".
                            if (dataObject.isJsonObject) {
                                jsonString = Gson().toJson(dataObject.asJsonObject)
                            } else if (dataObject.isJsonArray) {
                                jsonString = Gson().toJson(dataObject.asJsonArray)
                            } else if (dataObject.isJsonPrimitive) {
                                jsonString = dataObject.asString
                            } else if (dataObject.isJsonNull) {
                                jsonString = ""
                            }
                            val networkResponse = NetWorkResponse<Any>(
                                code = resp.code ?: "-1000",
                                msg = resp.msg ?: "",
                                data = remoteData,
                                rawData = jsonString,
                                networkStatus = NetWorkStatus.Success,
                                serverDate = resp.serverDate
                            )
                            if (networkResponse.isSuccess() && networkResponse.data != null) {
                                continuation.resume(networkResponse.data!!)
                            } else {
                                continuation.resume(null)
                            }
                        } else {
                            val networkResponse = NetWorkResponse<Any>(
                                code = resp.code ?: "-1000",
                                msg = resp.msg ?: "",
                                data = remoteData,
                                networkStatus = NetWorkStatus.Success,
                                serverDate = resp.serverDate
                            )
                            if (networkResponse.isSuccess() && networkResponse.data != null) {
                                continuation.resume(networkResponse.data!!)
                            } else {
                                continuation.resume(null)
                            }
                        }
                    } else {
                        // With no data, the status is still Success, and the result follows the
                        // resume rule above.
                        val networkResponse = NetWorkResponse<Any>(
                            code = resp.code ?: "-1000",
                            msg = resp.msg ?: "",
                            networkStatus = NetWorkStatus.Success,
                            serverDate = resp.serverDate
                        )
                        if (networkResponse.isSuccess() && networkResponse.data != null) {
                            continuation.resume(networkResponse.data!!)
                        } else {
                            continuation.resume(null)
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error("RetrofitUtil", e.message ?: "")
                // Example: a body with code "200" whose data fails to convert yields code "200"
                // and the server's msg, while a body that fails to parse at all yields "-1001" and
                // the network error text.
                if (code.isEmpty()) {
                    code = "-1001"
                }
                if (msg.isEmpty()) {
                    msg = getString2(R.string.network_error)
                }
                val networkResponse = NetWorkResponse<Any>(
                    code = code,
                    msg = msg,
                    networkStatus = NetWorkStatus.Failure
                )
                if (networkResponse.isSuccess() && networkResponse.data != null) {
                    continuation.resume(networkResponse.data!!)
                } else {
                    continuation.resume(null)
                }
            }
        } else {
            // Non-2xx HTTP replies carry the status as the code, for example 500 becomes "500",
            // with the reply's message text.
            val networkResponse = NetWorkResponse<Any>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                networkStatus = NetWorkStatus.Failure
            )
            if (networkResponse.isSuccess() && networkResponse.data != null) {
                continuation.resume(networkResponse.data!!)
            } else {
                continuation.resume(null)
            }
        }
    }
}
