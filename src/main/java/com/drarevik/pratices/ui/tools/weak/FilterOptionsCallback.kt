/*
 * Handles the reply to the error-book stats request and writes the outcome into
 * ErrBookWeakViewModel's state. Every path first drops the endpoint's entry from
 * RetrofitUtil.callMap and wraps the outcome in a NetWorkResponse. It then runs the same block: if
 * that wrapper reports success and holds data, the options get display labels, options with a zero
 * count are dropped and a selected id is chosen; otherwise failed is set. Each branch also sets
 * loading back to false. Along the way a parsed body records the server date, may log the user out
 * or flag the account, and may refresh the medal list.
 */
package com.drarevik.pratices.ui.tools.weak

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * endpoint is both the callMap key and the tag in the log line. clearSessionOnError decides
 * whether codes 1001, 103 and 105 log the user out, and extractData decides whether the raw data
 * JSON is also kept as stringData. The view model passes true and false, so a 1001 logs out and
 * the raw-string path is skipped.
 */
class FilterOptionsCallback(val endpoint: String, val clearSessionOnError: Boolean, val extractData:Boolean, val model: ErrBookWeakViewModel) : Callback<ResponseBody> {
    /**
     * Retrofit calls this when no HTTP response arrived. The wrapper carries code -1000 and a
     * message from the network module's resources.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        if (RetrofitUtil.callMap != null) {
            RetrofitUtil.callMap.remove(endpoint)
        }
        val errorResponse = NetWorkResponse<ErrBookWeakFilterOptionsResponse>(
            code = "-1000",
            msg = getString(R.string.a),
            status = NetWorkStatus.Failure
        )
        // This block is shared by every path and fills options only when the wrapper reports
        // success and holds data. A wrapper built with data = null always lands in the else branch
        // and sets failed.
        if (errorResponse.isSuccess && errorResponse.data != null) {
            model.filterOptions.clear()
            // Option ids 0 to 3 get fixed localized labels, and any other id keeps the content it
            // arrived with.
            errorResponse.data?.option?.forEach { option ->
                when (option.id) {
                    0 -> option.content = getString(Res.R.string.Z0)
                    1 -> option.content = getString(Res.R.string.a1)
                    2 -> option.content = getString(Res.R.string.b1)
                    3 -> option.content = getString(Res.R.string.c1)
                }
            }
            // Only options with a positive count are shown. For example, ids 0, 1 and 2 with
            // counts 5, 0 and 3 leave options 0 and 2. The !! throws if the data has no option
            // list.
            model.filterOptions.addAll(errorResponse.data?.option?.filter { it.count > 0 }!!)
            // The selection falls back from the server's defaultOptionId to the last shown option,
            // then to 0. In the example above with no default, the selected id becomes 2; with no
            // options left, it becomes 0.
            model.selectedOptionId.intValue =
                errorResponse.data?.defaultOptionId
                    ?: model.filterOptions.lastOrNull()?.id ?: 0
            model.failed.value = false
        } else {
            model.failed.value = true
        }
        model.loading.value = false
    }

    /**
     * Retrofit delivers every HTTP status here. Only 2xx replies are parsed, and the others go to
     * the final else.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (RetrofitUtil.callMap != null) {
            RetrofitUtil.callMap.remove(endpoint)
        }
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx reply with no body is treated like a transport failure, with code -1000.
            if (body == null) {
                val errorResponse = NetWorkResponse<ErrBookWeakFilterOptionsResponse>(
                    code = "-1000",
                    msg = getString(R.string.a),
                    status = NetWorkStatus.Failure
                )
                if (errorResponse.isSuccess && errorResponse.data != null) {
                    model.filterOptions.clear()
                    errorResponse.data?.option?.forEach { option ->
                        when (option.id) {
                            0 -> option.content = getString(Res.R.string.Z0)
                            1 -> option.content = getString(Res.R.string.a1)
                            2 -> option.content = getString(Res.R.string.b1)
                            3 -> option.content = getString(Res.R.string.c1)
                        }
                    }
                    model.filterOptions.addAll(errorResponse.data?.option?.filter { it.count > 0 }!!)
                    model.selectedOptionId.intValue =
                        errorResponse.data?.defaultOptionId
                            ?: model.filterOptions.lastOrNull()?.id ?: 0
                    model.failed.value = false
                } else {
                    model.failed.value = true
                }
                model.loading.value = false
                return
            }
            // code and msg stay empty unless the data branch assigns them, so the catch block can
            // tell whether parsing got that far.
            var code = ""
            var msg = ""
            try {
                val bodyString = body.string()
                val gson = Gson()
                // The envelope is parsed untyped first to read the code, message, server date,
                // extra and data. The data part is parsed again into the concrete type further
                // down.
                val netResponse = gson.fromJson(bodyString, NetWorkResponse::class.java)
                // The server date is stored for every parsed reply, before any error code is acted
                // on.
                ServerDateStore.setServerDate(netResponse.serverDate)
                Logger.error("-----","---tag:::"+endpoint+"---code::::"+netResponse.code)
                // For code 1001 the optional logout happens before the state update. The wrapper
                // has no data, so failed ends up true.
                if (netResponse.code == "1001") {
                    if (clearSessionOnError) {
                        Interfaces.userProvider.logout()
                    }
                    val errorResponse = NetWorkResponse<ErrBookWeakFilterOptionsResponse>(
                        code = netResponse.code,
                        msg = netResponse.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = netResponse.serverDate
                    )
                    if (errorResponse.isSuccess && errorResponse.data != null) {
                        model.filterOptions.clear()
                        errorResponse.data?.option?.forEach { option ->
                            when (option.id) {
                                0 -> option.content = getString(Res.R.string.Z0)
                                1 -> option.content = getString(Res.R.string.a1)
                                2 -> option.content = getString(Res.R.string.b1)
                                3 -> option.content = getString(Res.R.string.c1)
                            }
                        }
                        model.filterOptions.addAll(errorResponse.data?.option?.filter { it.count > 0 }!!)
                        model.selectedOptionId.intValue =
                            errorResponse.data?.defaultOptionId
                                ?: model.filterOptions.lastOrNull()?.id ?: 0
                        model.failed.value = false
                    } else {
                        model.failed.value = true
                    }
                    model.loading.value = false
                    return
                }
                // Codes 103 and 105 are handled unless the endpoint is the sign-in path. The view
                // model passes the stats path, so here only the code matters. The wrapper has no
                // data, so failed is set, and the logout, if enabled, runs after loading is
                // cleared.
                if ((netResponse.code == "103" || netResponse.code == "105") && (endpoint != "api/app/v1/user/signIn")) {
                    val errorResponse = NetWorkResponse<ErrBookWeakFilterOptionsResponse>(
                        code = netResponse.code,
                        msg = netResponse.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = netResponse.serverDate
                    )
                    if (errorResponse.isSuccess && errorResponse.data != null) {
                        model.filterOptions.clear()
                        errorResponse.data?.option?.forEach { option ->
                            when (option.id) {
                                0 -> option.content = getString(Res.R.string.Z0)
                                1 -> option.content = getString(Res.R.string.a1)
                                2 -> option.content = getString(Res.R.string.b1)
                                3 -> option.content = getString(Res.R.string.c1)
                            }
                        }
                        model.filterOptions.addAll(errorResponse.data?.option?.filter { it.count > 0 }!!)
                        model.selectedOptionId.intValue =
                            errorResponse.data?.defaultOptionId
                                ?: model.filterOptions.lastOrNull()?.id ?: 0
                        model.failed.value = false
                    } else {
                        model.failed.value = true
                    }
                    model.loading.value = false
                    if (clearSessionOnError) {
                        Interfaces.userProvider.logout()
                    }
                    return
                }
                // Code 2007 reports the account as invalid whatever clearSessionOnError says, then
                // fails the load because the wrapper has no data.
                if (netResponse.code == "2007") {
                    Interfaces.userProvider.onAccountInvalid()
                    val errorResponse = NetWorkResponse<ErrBookWeakFilterOptionsResponse>(
                        code = "2007",
                        msg = netResponse.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = netResponse.serverDate
                    )
                    if (errorResponse.isSuccess && errorResponse.data != null) {
                        model.filterOptions.clear()
                        errorResponse.data?.option?.forEach { option ->
                            when (option.id) {
                                0 -> option.content = getString(Res.R.string.Z0)
                                1 -> option.content = getString(Res.R.string.a1)
                                2 -> option.content = getString(Res.R.string.b1)
                                3 -> option.content = getString(Res.R.string.c1)
                            }
                        }
                        model.filterOptions.addAll(errorResponse.data?.option?.filter { it.count > 0 }!!)
                        model.selectedOptionId.intValue =
                            errorResponse.data?.defaultOptionId
                                ?: model.filterOptions.lastOrNull()?.id ?: 0
                        model.failed.value = false
                    } else {
                        model.failed.value = true
                    }
                    model.loading.value = false
                    return
                }
                // A badge extra with a non-empty list replaces the user's medal list and notifies
                // the provider; a null or empty list leaves it unchanged. This runs for every code
                // not handled above, before data is checked.
                if ((netResponse.extra != null) && netResponse.extra!!.type == "badge") {
                    val medals = netResponse.extra!!.data
                    if (medals != null && !medals.isEmpty()) {
                        Interfaces.userProvider.medalList.clear()
                        Interfaces.userProvider.medalList.addAll(netResponse.extra!!.data!!)
                        Interfaces.userProvider.onMedalsUpdated()
                    }
                }
                // When data is present, code and msg are captured for the catch block before the
                // typed conversion is attempted.
                if (netResponse.data != null) {
                    msg = netResponse.msg ?: ""
                    code = netResponse.code ?: ""
                    val type = object : TypeToken<ErrBookWeakFilterOptionsResponse>() {}.type
                    // The untyped data is turned back into JSON and read as
                    // ErrBookWeakFilterOptionsResponse. The !! throws into the catch block if that
                    // yields null.
                    val result = gson.fromJson<ErrBookWeakFilterOptionsResponse>(gson.toJson(netResponse.data), type)!!
                    // This branch runs only when extractData is true, which the view model does
                    // not pass. It keeps the raw data text as stringData alongside the typed
                    // result.
                    if (extractData) {
                        var dataJsonString: String?
                        val element: JsonElement = JsonParser.parseString(bodyString).asJsonObject
                            .get("data")
                        // Objects and arrays are serialized again as JSON text, a primitive is
                        // kept as its string, and null or any other element becomes an empty
                        // string.
                        when {
                            element.isJsonObject -> {
                                val objJson = element.asJsonObject
                                dataJsonString = Gson().toJson(objJson)
                            }

                            element.isJsonArray -> {
                                val jsonArray = element.asJsonArray
                                dataJsonString = Gson().toJson(jsonArray)
                            }

                            element.isJsonPrimitive -> {
                                dataJsonString = element.asString
                            }

                            element.isJsonNull -> {
                                dataJsonString = "" // data:null
                            }
                            else -> {
                                dataJsonString = "" // 未知类型
                            }
                        }

                        // Status is Success here whatever the server code was, so whether the
                        // options are filled depends on isSuccess and the parsed data.
                        val errorResponse = NetWorkResponse<ErrBookWeakFilterOptionsResponse>(
                            code = netResponse.code ?: "-1000",
                            msg = netResponse.msg ?: "",
                            data = result,
                            stringData = dataJsonString,
                            status = NetWorkStatus.Success,
                            serverDate = netResponse.serverDate
                        )
                        if (errorResponse.isSuccess && errorResponse.data != null) {
                            model.filterOptions.clear()
                            errorResponse.data?.option?.forEach { option ->
                                when (option.id) {
                                    0 -> option.content = getString(Res.R.string.Z0)
                                    1 -> option.content = getString(Res.R.string.a1)
                                    2 -> option.content = getString(Res.R.string.b1)
                                    3 -> option.content = getString(Res.R.string.c1)
                                }
                            }
                            model.filterOptions.addAll(errorResponse.data?.option?.filter { it.count > 0 }!!)
                            model.selectedOptionId.intValue =
                                errorResponse.data?.defaultOptionId
                                    ?: model.filterOptions.lastOrNull()?.id ?: 0
                            model.failed.value = false
                        } else {
                            model.failed.value = true
                        }
                        model.loading.value = false
                        return
                    }
                    // This is the normal path for this caller. The typed result is wrapped with
                    // Success status and the server's code, which falls back to -1000 when the
                    // code is null.
                    val errorResponse = NetWorkResponse<ErrBookWeakFilterOptionsResponse>(
                        code = netResponse.code ?: "-1000",
                        msg = netResponse.msg ?: "",
                        data = result,
                        status = NetWorkStatus.Success,
                        serverDate = netResponse.serverDate
                    )
                    if (errorResponse.isSuccess && errorResponse.data != null) {
                        model.filterOptions.clear()
                        errorResponse.data?.option?.forEach { option ->
                            when (option.id) {
                                0 -> option.content = getString(Res.R.string.Z0)
                                1 -> option.content = getString(Res.R.string.a1)
                                2 -> option.content = getString(Res.R.string.b1)
                                3 -> option.content = getString(Res.R.string.c1)
                            }
                        }
                        model.filterOptions.addAll(errorResponse.data?.option?.filter { it.count > 0 }!!)
                        model.selectedOptionId.intValue =
                            errorResponse.data?.defaultOptionId
                                ?: model.filterOptions.lastOrNull()?.id ?: 0
                        model.failed.value = false
                    } else {
                        model.failed.value = true
                    }
                    model.loading.value = false
                    return
                }
                // When the reply has no data, the wrapper carries null data, so the block sets
                // failed even though the status is Success.
                val errorResponse = NetWorkResponse<ErrBookWeakFilterOptionsResponse>(
                    code = netResponse.code ?: "-1000",
                    msg = netResponse.msg ?: "",
                    data = null,
                    status = NetWorkStatus.Success,
                    serverDate = netResponse.serverDate
                )
                if (errorResponse.isSuccess && errorResponse.data != null) {
                    model.filterOptions.clear()
                    errorResponse.data?.option?.forEach { option ->
                        when (option.id) {
                            0 -> option.content = getString(Res.R.string.Z0)
                            1 -> option.content = getString(Res.R.string.a1)
                            2 -> option.content = getString(Res.R.string.b1)
                            3 -> option.content = getString(Res.R.string.c1)
                        }
                    }
                    model.filterOptions.addAll(errorResponse.data?.option?.filter { it.count > 0 }!!)
                    model.selectedOptionId.intValue =
                        errorResponse.data?.defaultOptionId
                            ?: model.filterOptions.lastOrNull()?.id ?: 0
                    model.failed.value = false
                } else {
                    model.failed.value = true
                }
                model.loading.value = false
            } catch (e: java.lang.Exception) {
                Logger.error("RetrofitUtil", e.message ?: "")
                val errorResponse = NetWorkResponse<ErrBookWeakFilterOptionsResponse>(
                    code = code.ifEmpty { "-1001" },//自己自定义的错误码,
                    msg = msg.ifEmpty { getString(R.string.a) },//自己自定义的错误信息
                    status = NetWorkStatus.Failure
                )
                if (errorResponse.isSuccess && errorResponse.data != null) {
                    model.filterOptions.clear()
                    errorResponse.data?.option?.forEach { option ->
                        when (option.id) {
                            0 -> option.content = getString(Res.R.string.Z0)
                            1 -> option.content = getString(Res.R.string.a1)
                            2 -> option.content = getString(Res.R.string.b1)
                            3 -> option.content = getString(Res.R.string.c1)
                        }
                    }
                    model.filterOptions.addAll(errorResponse.data?.option?.filter { it.count > 0 }!!)
                    model.selectedOptionId.intValue =
                        errorResponse.data?.defaultOptionId
                            ?: model.filterOptions.lastOrNull()?.id ?: 0
                    model.failed.value = false
                } else {
                    model.failed.value = true
                }
                model.loading.value = false
            }
        } else {
            // For a non-2xx reply, the HTTP status becomes the code (500 becomes "500") and the
            // reason phrase, or empty text, becomes the message.
            val errorResponse = NetWorkResponse<ErrBookWeakFilterOptionsResponse>(
                code = response.code().toString(),
                msg = response.message().orEmpty(),
                status = NetWorkStatus.Failure
            )
            if (errorResponse.isSuccess && errorResponse.data != null) {
                model.filterOptions.clear()
                errorResponse.data?.option?.forEach { option ->
                    when (option.id) {
                        0 -> option.content = getString(Res.R.string.Z0)
                        1 -> option.content = getString(Res.R.string.a1)
                        2 -> option.content = getString(Res.R.string.b1)
                        3 -> option.content = getString(Res.R.string.c1)
                    }
                }
                model.filterOptions.addAll(errorResponse.data?.option?.filter { it.count > 0 }!!)
                model.selectedOptionId.intValue =
                    errorResponse.data?.defaultOptionId
                        ?: model.filterOptions.lastOrNull()?.id ?: 0
                model.failed.value = false
            } else {
                model.failed.value = true
            }
            // Clearing loading lets getFilterOptions accept the next request, since its guard
            // returns early while the flag is true.
            model.loading.value = false
        }
    }
}
