/*
 * Turns the reply to the medal-list request into state on MedalViewmodel: the medals list is
 * replaced and each entry's owned flag and awardedDate are set, or else error is set to true. Each
 * callback first removes the request's entry from RetrofitUtil.callMap, which MedalViewmodel
 * filled just before enqueueing. A 2xx body is read once as text, parsed with Gson into
 * NetWorkResponse and recorded in ServerDateStore. It is then dispatched on the server code:
 * session and terminal codes call into Interfaces.userProvider, and other codes may push awarded
 * badges before the data is parsed as medals. Every branch wraps its outcome in a NetWorkResponse
 * and feeds it to the same update-or-error step.
 */
package com.tortetra.biz.user.ui.medal.vm

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.biz.user.model.MedalBean
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.formatString
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.tortetra.network.R as UserR

/**
 * path keys the callMap entry and the signIn check, hideLoading gates the logout calls,
 * parseRawData decides whether the untouched data JSON is kept as rawData, and viewModel receives
 * the results.
 */
class MyMedalsCallback(
    private val path: String,
    private val hideLoading: Boolean,
    private val parseRawData: Boolean,
    private val viewModel: MedalViewmodel
) : Callback<ResponseBody> {
    /**
     * Called when no HTTP reply was obtained, such as on an IO error; it is reported as a Failure
     * with code -1000 and the network_error text.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removed before anything else so the map never keeps an entry for a finished request.
        RetrofitUtil.callMap.remove(path)
        var netWorkResponse: NetWorkResponse<List<MedalBean>> = NetWorkResponse(
            code = "-1000",
            msg = getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        // Shared update step, repeated in every branch: the list is replaced only when isSuccess
        // is true and data is non-null; otherwise error is raised and the previous medals stay
        // untouched, since clear() runs only inside the success branch.
        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
            viewModel.medals.clear()
            viewModel.medals.addAll(netWorkResponse.data as Collection<MedalBean>)
            for (medal in viewModel.medals) {
                // owned() returns a holder set from awarded: 1 gives true, any other number gives
                // false.
                medal.owned().value = medal.awarded == 1
                // "yyyy-MM-dd" is shown through the localized date format
                medal.awardedDate = medal.awardedDate?.let { awardedDate ->
                    val parts = awardedDate.split("-")
                    // Only a value with exactly two hyphens is reformatted, its three parts going
                    // to medal_date_format in year, month, day order; an empty string splits to
                    // one part and a value with one or three hyphens gives two or four parts, so
                    // these are kept as received.
                    if (parts.size == 3) {
                        formatString(R.string.medal_date_format, parts[0], parts[1], parts[2])
                    } else {
                        awardedDate
                    }
                }
            }
        } else {
            viewModel.error.value = true
        }
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Removed before parsing so that an exception inside the try below still leaves no stale
        // entry for this path.
        RetrofitUtil.callMap.remove(path)
        // Only 2xx replies are parsed; any other status goes to the final else branch.
        if (response.isSuccessful) {
            val responseBody = response.body()
            // A 2xx reply can carry no body, as with 204 No Content; that is reported like a
            // transport failure, with code -1000.
            if (responseBody == null) {
                val netWorkResponse = NetWorkResponse<List<MedalBean>>(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                    viewModel.medals.clear()
                    viewModel.medals.addAll(netWorkResponse.data as Collection<MedalBean>)
                    for (medal in viewModel.medals) {
                        medal.owned().value = medal.awarded == 1
                        medal.awardedDate = medal.awardedDate?.let { awardedDate ->
                            val parts = awardedDate.split("-")
                            if (parts.size == 3) {
                                formatString(R.string.medal_date_format, parts[0], parts[1], parts[2])
                            } else {
                                awardedDate
                            }
                        }
                    }
                } else {
                    viewModel.error.value = true
                }
            } else {
                // code and msg stay empty until a data payload is found; the catch block uses that
                // to tell an early failure (fallback -1001) from one while parsing the medals
                // (server values kept).
                var msg = ""
                var code = ""
                try {
                    // string() consumes the body stream, so the text is kept in resultJson for the
                    // rawData pass below.
                    val resultJson = responseBody.string()
                    val gson = Gson()
                    // Parsed against the raw class, so the generic data field holds Gson's own
                    // maps and lists rather than MedalBean objects; the medal list is rebuilt from
                    // it further down.
                    val netWorkResponse = gson.fromJson(resultJson, NetWorkResponse::class.java)
                    // Stored before any code check, so every parsed reply updates the server date,
                    // including logout and error replies.
                    ServerDateStore.setServerDate(netWorkResponse.serverDate)
                    Logger.e("-----", "---tag:::" + path + "---code::::" + netWorkResponse.code)
                    // 1001: logout runs first when hideLoading is true (MedalViewmodel passes
                    // true), then error is raised since data is null.
                    if (netWorkResponse.code == "1001") {
                        if (hideLoading) {
                            Interfaces.userProvider.logout()
                        }
                        val errorNetWorkResponse = NetWorkResponse<List<MedalBean>>(
                            code = netWorkResponse.code,
                            msg = netWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = netWorkResponse.serverDate
                        )
                        if (errorNetWorkResponse.isSuccess && errorNetWorkResponse.data != null) {
                            viewModel.medals.clear()
                            viewModel.medals.addAll(errorNetWorkResponse.data as Collection<MedalBean>)
                            for (medal in viewModel.medals) {
                                medal.owned().value = medal.awarded == 1
                                medal.awardedDate = medal.awardedDate?.let { awardedDate ->
                                    val parts = awardedDate.split("-")
                                    if (parts.size == 3) {
                                        formatString(R.string.medal_date_format, parts[0], parts[1], parts[2])
                                    } else {
                                        awardedDate
                                    }
                                }
                            }
                        } else {
                            viewModel.error.value = true
                        }
                    } else if (netWorkResponse.code == "2007") {
                        Interfaces.userProvider.onTerminalOutOfService()
                        val errorNetWorkResponse = NetWorkResponse<List<MedalBean>>(
                            code = "2007",
                            msg = netWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = netWorkResponse.serverDate
                        )
                        if (errorNetWorkResponse.isSuccess && errorNetWorkResponse.data != null) {
                            viewModel.medals.clear()
                            viewModel.medals.addAll(errorNetWorkResponse.data as Collection<MedalBean>)
                            for (medal in viewModel.medals) {
                                medal.owned().value = medal.awarded == 1
                                medal.awardedDate = medal.awardedDate?.let { awardedDate ->
                                    val parts = awardedDate.split("-")
                                    if (parts.size == 3) {
                                        formatString(R.string.medal_date_format, parts[0], parts[1], parts[2])
                                    } else {
                                        awardedDate
                                    }
                                }
                            }
                        } else {
                            viewModel.error.value = true
                        }
                    } else if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") && path != "api/app/v1/user/signIn") {
                        val errorNetWorkResponse = NetWorkResponse<List<MedalBean>>(
                            code = netWorkResponse.code,
                            msg = netWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = netWorkResponse.serverDate
                        )
                        if (errorNetWorkResponse.isSuccess && errorNetWorkResponse.data != null) {
                            viewModel.medals.clear()
                            viewModel.medals.addAll(errorNetWorkResponse.data as Collection<MedalBean>)
                            for (medal in viewModel.medals) {
                                medal.owned().value = medal.awarded == 1
                                medal.awardedDate = medal.awardedDate?.let { awardedDate ->
                                    val parts = awardedDate.split("-")
                                    if (parts.size == 3) {
                                        formatString(R.string.medal_date_format, parts[0], parts[1], parts[2])
                                    } else {
                                        awardedDate
                                    }
                                }
                            }
                        } else {
                            viewModel.error.value = true
                        }
                        // Here logout runs after error is set, the reverse of the 1001 order.
                        if (hideLoading) {
                            Interfaces.userProvider.logout()
                        }
                        return
                    } else {
                        // Any other code: an extra of type badge with a non-empty data list
                        // replaces userProvider.awardedMedals and shows them, separately from the
                        // medal list handling that follows.
                        if (netWorkResponse.extra?.type == "badge") {
                            if (!netWorkResponse.extra!!.data.isNullOrEmpty()) {
                                Interfaces.userProvider.awardedMedals.clear()
                                Interfaces.userProvider.awardedMedals.addAll(netWorkResponse.extra!!.data!!)
                                Interfaces.userProvider.showAwardedMedals()
                            }
                        }
                        // A null data, whatever the code, goes to the else branch below, which
                        // passes null data with Success status, so the data check fails and error
                        // is set.
                        if (netWorkResponse.data != null) {
                            // Captured before the re-parse so that a failing parse still reports
                            // the server's code and msg from the catch block.
                            msg = netWorkResponse.msg
                            code = netWorkResponse.code
                            // The token carries List<MedalBean>, which a plain class literal
                            // cannot express under generic erasure.
                            val type = MyMedalsTypeToken().type
                            // Round trip: the generic maps are written back to JSON and read again
                            // as medals; if data is not a JSON array Gson throws, and a null
                            // result fails the !!, both landing in the catch block.
                            val data: List<MedalBean> = gson.fromJson(
                                gson.toJson(netWorkResponse.data),
                                type
                            )!!
                            // MedalViewmodel passes false, so from that caller this branch is
                            // skipped; when true, the data JSON is kept as rawData alongside the
                            // parsed list.
                            if (parseRawData) {
                                // Read from resultJson rather than the parsed map, so values stay
                                // as the server wrote them; a generic Gson map holds numbers as
                                // Double.
                                val jsonElement =
                                    JsonParser.parseString(resultJson).asJsonObject.get("data")
                                // An object or array becomes compact JSON text, a primitive its
                                // string value (the number 5 becomes "5"), and JSON null becomes
                                // an empty string.
                                val resultJsonData: String = if (jsonElement.isJsonObject) {
                                    gson.toJson(jsonElement.asJsonObject)
                                } else if (jsonElement.isJsonArray) {
                                    gson.toJson(jsonElement.asJsonArray)
                                } else if (jsonElement.isJsonPrimitive) {
                                    jsonElement.asString
                                } else {
                                    ""
                                }
                                // Shadows the outer response; -1000 is used only when the server
                                // sent no code, and status is Success here whatever the code was.
                                val netWorkResponse = NetWorkResponse(
                                    code = netWorkResponse.code ?: "-1000",
                                    msg = netWorkResponse.msg ?: "",
                                    data = data,
                                    status = NetWorkStatus.Success,
                                    serverDate = netWorkResponse.serverDate,
                                    rawData = resultJsonData
                                )
                                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                    viewModel.medals.clear()
                                    viewModel.medals.addAll(netWorkResponse.data as Collection<MedalBean>)
                                    for (medal in viewModel.medals) {
                                        medal.owned().value = medal.awarded == 1
                                        medal.awardedDate = medal.awardedDate?.let { awardedDate ->
                                            val parts = awardedDate.split("-")
                                            if (parts.size == 3) {
                                                formatString(R.string.medal_date_format, parts[0], parts[1], parts[2])
                                            } else {
                                                awardedDate
                                            }
                                        }
                                    }
                                } else {
                                    viewModel.error.value = true
                                }
                            } else {
                                // Same as the rawData branch above but without rawData.
                                val netWorkResponse = NetWorkResponse(
                                    code = netWorkResponse.code ?: "-1000",
                                    msg = netWorkResponse.msg ?: "",
                                    data = data,
                                    status = NetWorkStatus.Success,
                                    serverDate = netWorkResponse.serverDate
                                )
                                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                    viewModel.medals.clear()
                                    viewModel.medals.addAll(netWorkResponse.data as Collection<MedalBean>)
                                    for (medal in viewModel.medals) {
                                        medal.owned().value = medal.awarded == 1
                                        medal.awardedDate = medal.awardedDate?.let { awardedDate ->
                                            val parts = awardedDate.split("-")
                                            if (parts.size == 3) {
                                                formatString(R.string.medal_date_format, parts[0], parts[1], parts[2])
                                            } else {
                                                awardedDate
                                            }
                                        }
                                    }
                                } else {
                                    viewModel.error.value = true
                                }
                            }
                        } else {
                            val netWorkResponse = NetWorkResponse<List<MedalBean>>(
                                code = netWorkResponse.code ?: "-1000",
                                msg = netWorkResponse.msg ?: "",
                                data = null,
                                status = NetWorkStatus.Success,
                                serverDate = netWorkResponse.serverDate
                            )
                            if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                viewModel.medals.clear()
                                viewModel.medals.addAll(netWorkResponse.data as Collection<MedalBean>)
                                for (medal in viewModel.medals) {
                                    medal.owned().value = medal.awarded == 1
                                    medal.awardedDate = medal.awardedDate?.let { awardedDate ->
                                        val parts = awardedDate.split("-")
                                        if (parts.size == 3) {
                                            formatString(R.string.medal_date_format, parts[0], parts[1], parts[2])
                                        } else {
                                            awardedDate
                                        }
                                    }
                                }
                            } else {
                                viewModel.error.value = true
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception inside the try lands here, from reading or parsing the body as
                    // well as from the userProvider calls and the medal update.
                    Logger.e("RetrofitUtil", e.message ?: "")
                    // Example: if resultJson is not valid JSON, code and msg are still empty,
                    // giving -1001 and the network_error text; if only the medal re-parse fails,
                    // the server's code and msg are kept.
                    code = code.ifEmpty { "-1001" }
                    msg = msg.ifEmpty { getString2(R.string.network_error) }
                    val netWorkResponse = NetWorkResponse<List<MedalBean>>(
                        code = code,
                        msg = msg,
                        status = NetWorkStatus.Failure
                    )
                    if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                        viewModel.medals.clear()
                        viewModel.medals.addAll(netWorkResponse.data as Collection<MedalBean>)
                        for (medal in viewModel.medals) {
                            medal.owned().value = medal.awarded == 1
                            medal.awardedDate = medal.awardedDate?.let { awardedDate ->
                                val parts = awardedDate.split("-")
                                if (parts.size == 3) {
                                    formatString(R.string.medal_date_format, parts[0], parts[1], parts[2])
                                } else {
                                    awardedDate
                                }
                            }
                        }
                    } else {
                        viewModel.error.value = true
                    }
                }
            }
        } else {
            // Non-2xx reply: the HTTP status becomes the code, so 404 gives "404", with the reason
            // phrase as msg.
            val netWorkResponse = NetWorkResponse<List<MedalBean>>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                viewModel.medals.clear()
                viewModel.medals.addAll(netWorkResponse.data as Collection<MedalBean>)
                for (medal in viewModel.medals) {
                    medal.owned().value = medal.awarded == 1
                    medal.awardedDate = medal.awardedDate?.let { awardedDate ->
                        val parts = awardedDate.split("-")
                        if (parts.size == 3) {
                            formatString(R.string.medal_date_format, parts[0], parts[1], parts[2])
                        } else {
                            awardedDate
                        }
                    }
                }
            } else {
                viewModel.error.value = true
            }
        }
    }
}
