/*
 * Turns a Retrofit response whose body is a JSON envelope into one NetWorkResponse for the
 * caller's function, marked Success or Failure. Both entry points first remove this request's
 * entry, keyed by tag, from RetrofitUtil.callMap(). onResponse then parses the envelope, stores
 * its server date and checks the code in a fixed order: "1001", then "103"/"105", then "2007".
 * After that it refreshes the medal list and copies the data out. clearOnFail decides whether some
 * of those codes also clear the user session, and withExtra adds the data field's raw JSON text to
 * successful results. Parse and conversion errors are caught and reported as a single failure.
 */
package com.tortetra.network.util

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * tag is both the key removed from the call map and the value compared with the sign-in path.
 * clearOnFail and withExtra change behaviour only on the HTTP-success path of onResponse.
 */
class PostBodyCallback(
    private val callback: (NetWorkResponse<*>) -> Unit,
    private val tag: String,
    private val clearOnFail: Boolean,
    private val withExtra: Boolean
) : Callback<ResponseBody> {

    /**
     * Reached when no HTTP response arrived at all. The Throwable is not passed on: the caller
     * only gets code "-1000" with the localized network error text.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.callMap()?.remove(tag)
        val response = NetWorkResponse<Any>(
            "-1000",
            R.string.network_error.getString2(),
            status = NetWorkStatus.Failure
        )
        callback.invoke(response)
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // The tag is removed before any branch below calls back, so the entry is gone whatever the
        // outcome.
        RetrofitUtil.callMap()?.remove(tag)
        // isSuccessful covers HTTP codes 200 to 299. Any other status goes to the else branch,
        // which reports the HTTP code as text, so 404 becomes "404".
        if (response.isSuccessful) {
            val body = response.body()
            // A success status with no body is reported like a transport failure, with the same
            // "-1000" code that onFailure uses.
            if (body == null) {
                callback.invoke(
                    NetWorkResponse<Any>(
                        "-1000",
                        R.string.network_error.getString2(),
                        status = NetWorkStatus.Failure
                    )
                )
                return
            }
            //服务器返回值statusCode等于200，并且内容不为空
            body.let {
                // These hold the envelope's code and msg only once data is known to be non-null,
                // so a later exception can still report them. Before that they stay empty, and the
                // catch block substitutes "-1001" and the network error text.
                var returnMsg: String? = ""
                var returnStatusCode: String? = ""
                var invoked = false
                // This shadows the field so that every delivery inside the try sets invoked. If
                // the caller's function, or anything after a delivery, throws, the catch sees
                // invoked and does not send a second result.
                val callback: (NetWorkResponse<*>) -> Unit = { r -> invoked = true; this@PostBodyCallback.callback.invoke(r) }
                try {
                    // string() reads the whole body and closes it, so it can be read only once.
                    // The text is kept in jsonStr for the raw-data pass below.
                    val jsonStr = it.string()
                    // Gson returns null for an empty body, so the next line then throws and the
                    // catch reports "-1001". Malformed JSON throws here, with the same outcome.
                    val netWorkResponse = Gson().fromJson(jsonStr, NetWorkResponse::class.java)
                    // The server date is stored for every parsed envelope, including those that
                    // end as failures below.
                    ServerDateStore.setServerDate(netWorkResponse.serverDate)
                    Logger.error("-----", "---tag:::" + tag + "---code::::" + netWorkResponse.code)
                    // Code "1001" ends processing as a Failure. Here the session is cleared before
                    // the caller is notified, the reverse of the 103/105 branch.
                    if (netWorkResponse.code == "1001") {
                        if (clearOnFail) {
                            Interfaces.userProvider.clearSession()
                        }
                        callback.invoke(
                            NetWorkResponse<Any>(
                                netWorkResponse.code,
                                netWorkResponse.msg.orEmpty(),
                                serverTime = netWorkResponse.serverDate,
                                status = NetWorkStatus.Failure
                            )
                        )
                        return
                    }

                    if (netWorkResponse.code == "103"
                        || netWorkResponse.code == "105"
                    ) {
                        // For the sign-in path these two codes are not failures: they fall through
                        // to the checks below, so the caller can receive them with Success status.
                        if (tag != "api/app/v1/user/signIn") {
                            callback.invoke(
                                NetWorkResponse<Any>(
                                    netWorkResponse.code,
                                    netWorkResponse.msg.orEmpty(),
                                    serverTime = netWorkResponse.serverDate,
                                    status = NetWorkStatus.Failure
                                )
                            )
                            // The caller has already been notified by the time the session is
                            // cleared here.
                            if (clearOnFail) {
                                Interfaces.userProvider.clearSession()
                            }
                            return
                        }
                    }

                    //账号锁定
                    if (netWorkResponse.code == "2007") {
                        // lockAccount runs whatever clearOnFail is, and before the Failure is
                        // delivered.
                        Interfaces.userProvider.lockAccount()
                        callback.invoke(
                            NetWorkResponse<Any>(
                                "2007",
                                netWorkResponse.msg.orEmpty(),
                                serverTime = netWorkResponse.serverDate,
                                status = NetWorkStatus.Failure
                            )
                        )
                        return
                    }

                    // Every envelope that was not returned above reaches this check. A badge extra
                    // whose data is a non-empty collection replaces the medal list contents and
                    // then calls notifyMedalsChanged. An empty collection, or data that is not a
                    // collection, leaves the list untouched.
                    if (netWorkResponse.extra != null && netWorkResponse.extra!!.type == "badge") {
                        if (netWorkResponse.extra!!.data is Collection<*>) {
                            if (!(netWorkResponse.extra!!.data as Collection<*>).isEmpty()) {
                                Interfaces.userProvider.getMedalList().clear()
                                Interfaces.userProvider.getMedalList().addAll(netWorkResponse.extra!!.data)
                                Interfaces.userProvider.notifyMedalsChanged()
                            }
                        }
                    }

                    // Without data the call still counts as Success and carries only code, message
                    // and server time.
                    if (netWorkResponse.data != null) {
                        returnMsg = netWorkResponse.msg
                        returnStatusCode = netWorkResponse.code
                        // data is round-tripped through JSON into the Any type of
                        // PostBodyTypeToken, which gives Gson's generic form: objects become maps
                        // and arrays become lists. With default settings numbers come back as
                        // Double, so 5 becomes 5.0.
                        val result =
                            Gson().fromJson<Any>(
                                Gson().toJson(netWorkResponse.data),
                                PostBodyTypeToken().type
                            )!!
                        //返回原始数据
                        if (withExtra) {
                            val rawResponseJson: String
                            // The original text is parsed again because the converted result no
                            // longer has the exact JSON form of data.
                            val jsonObject = JsonParser.parseString(jsonStr)
                            val dataJsonElement = jsonObject.asJsonObject.get("data")
                            // Objects and arrays are re-serialized as compact JSON. A primitive
                            // gives its plain text: the string "abc" gives abc without quotes, and
                            // the number 12 gives 12.
                            rawResponseJson = when {
                                dataJsonElement.isJsonObject -> {
                                    val json = dataJsonElement.asJsonObject
                                    Gson().toJson(json)
                                }

                                dataJsonElement.isJsonArray -> {
                                    val array = dataJsonElement.asJsonArray
                                    Gson().toJson(array)
                                }

                                dataJsonElement.isJsonPrimitive -> {
                                    dataJsonElement.asString
                                }

                                dataJsonElement.isJsonNull -> {
                                    ""
                                }

                                else -> {
                                    ""
                                }
                            }
                            callback.invoke(
                                NetWorkResponse(
                                    netWorkResponse.code ?: "-1000",
                                    netWorkResponse.msg.orEmpty(),
                                    data = result,
                                    rawData = rawResponseJson,
                                    status = NetWorkStatus.Success,
                                    serverTime = netWorkResponse.serverDate
                                )
                            )
                            return
                        }

                        callback.invoke(
                            NetWorkResponse(
                                netWorkResponse.code ?: "-1000",
                                netWorkResponse.msg.orEmpty(),
                                data = result,
                                status = NetWorkStatus.Success,
                                serverTime = netWorkResponse.serverDate
                            )
                        )
                    } else {
                        callback.invoke(
                            NetWorkResponse<Any>(
                                netWorkResponse.code ?: "-1000",
                                netWorkResponse.msg.orEmpty(),
                                status = NetWorkStatus.Success,
                                serverTime = netWorkResponse.serverDate
                            )
                        )
                    }
                } catch (e: Exception) {
                    // Only failures inside the try get here; HTTP errors and missing bodies were
                    // handled earlier.
                    Logger.error("RetrofitUtil", e.message.orEmpty())
                    if (invoked) return
                    // Example: if the envelope had code "0" and msg "ok" but the conversion then
                    // failed, the failure carries "0" and "ok". If the exception came before data
                    // was checked, it carries "-1001" and the network error text.
                    callback.invoke(
                        NetWorkResponse<Any>(
                            returnStatusCode.let { if (returnStatusCode.isNullOrEmpty()) "-1001" else returnStatusCode },
                            returnMsg.let { if (returnMsg.isNullOrEmpty()) R.string.network_error.getString2() else returnMsg },
                            status = NetWorkStatus.Failure
                        )
                    )
                }
            }

        } else {
            //请求失败
            callback.invoke(
                NetWorkResponse<Any>(
                    response.code().toString(),
                    response.message().orEmpty(),
                    status = NetWorkStatus.Failure
                )
            )
        }
    }
}
