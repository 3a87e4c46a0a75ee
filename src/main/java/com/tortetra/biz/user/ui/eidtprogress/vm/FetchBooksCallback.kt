/*
 * Retrofit callback that turns the reply to a grade-book request into a NetWorkResponse and passes
 * the GradeBookData to EditProgressVM.setGradeBookData and then to saveGradeBook. That hand-off
 * happens only when the response is a success that carries data. Every completion path first
 * removes apiPath from RetrofitUtil's call map. A 2xx body is read once as text and parsed loosely
 * to get the code, server date and extras. Some codes trigger a logout or a user-provider handler
 * and yield a failure with no data; the other codes may refresh the medal list and parse the data
 * again as GradeBookData. Non-2xx replies, empty bodies, transport failures and parse exceptions
 * each build a failure response from a status code or fallback text.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.base.model.GradeBookData
import com.tortetra.base.saveGradeBook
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
 * Holds the settings for one request. apiPath keys the pending-call map and tags the log, and
 * logoutOnError decides whether some server codes log the user out. rawData asks for the raw
 * "data" text to be kept as well. gradeIndex is the index given to the view model and, as a
 * string, the key given to saveGradeBook along with saveMode (3 becomes "3").
 */
class FetchBooksCallback(
    private val apiPath: String,
    private val logoutOnError: Boolean,
    private val rawData: Boolean,
    private val viewModel: EditProgressVM,
    private val gradeIndex: Int,
    private val saveMode: Int
) : Callback<ResponseBody> {

    /**
     * Retrofit calls this when the request could not complete, such as on a transport error; it
     * builds a failure with code "-1000" and the shared network-error text.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // the call is finished, drop it from the pending calls
        RetrofitUtil.getCallMap()?.remove(apiPath)
        val netWorkResponse: NetWorkResponse<GradeBookData> =
            NetWorkResponse("-1000", getString2(R.string.network_error), netWorkStatus = NetWorkStatus.Failure)
        // The same guard follows every response built in this class: the grade book goes to
        // setGradeBookData first and to saveGradeBook second, and only when isSuccess holds and
        // data is non-null.
        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
            viewModel.setGradeBookData(gradeIndex, netWorkResponse.data!!)
            netWorkResponse.data?.let {
                saveGradeBook(it, saveMode, gradeIndex.toString())
            }
        }
    }

    /**
     * Retrofit calls this once an HTTP reply arrives, whatever its status; only a 2xx reply
     * (isSuccessful) has its body parsed.
     */
    override fun onResponse(
        call: Call<ResponseBody>,
        response: retrofit2.Response<ResponseBody>
    ) {
        // the call is finished, drop it from the pending calls
        RetrofitUtil.getCallMap()?.remove(apiPath)
        if (response.isSuccessful) {
            response.body()?.let {
                // netWorkResponse, msg and code are declared outside the try so the catch block
                // can reuse any code and message already taken from the server.
                var netWorkResponse: NetWorkResponse<GradeBookData>? = null
                var msg = ""
                var code = ""
                try {
                    // The body stream can be read only once, so the text is kept in json and
                    // reused for the raw-data parse further down.
                    val json = it.string()
                    // 创建gson
                    val gson = Gson()
                    // This read does not use the type argument, so it only serves to get code,
                    // msg, serverDate and extra; data is converted again later.
                    val readResponse = gson.fromJson(json, NetWorkResponse::class.java)
                    // The server date is stored before any code check, so every body that parses
                    // updates it, error codes included.
                    ServerDateStore.setServerDate(readResponse.serverDate)
                    Logger.error("-----", "---tag:::$apiPath---code::::${readResponse.code}")
                    // Codes are compared as strings and these branches are checked in order; any
                    // code not matched falls to the generic branch at the end.
                    if (readResponse.code == "1001") {
                        // For this code the logout, if enabled, happens before the failure
                        // response is built; data is null, so the guard below stores nothing.
                        if (logoutOnError) {
                            Interfaces.getUserProvider().logout()
                        }
                        netWorkResponse = NetWorkResponse(
                            code = readResponse.code ?: "",
                            msg = readResponse.msg ?: "",
                            data = null,
                            netWorkStatus = NetWorkStatus.Failure,
                            serverDate = readResponse.serverDate
                        )
                        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                            viewModel.setGradeBookData(gradeIndex, netWorkResponse.data!!)
                            netWorkResponse.data?.let {
                                saveGradeBook(it, saveMode, gradeIndex.toString())
                            }
                        }
                    } else if ((readResponse.code == "103" || readResponse.code == "105") && apiPath != "api/app/v1/user/signIn") {
                        netWorkResponse = NetWorkResponse(
                            code = readResponse.code ?: "",
                            msg = readResponse.msg ?: "",
                            data = null,
                            netWorkStatus = NetWorkStatus.Failure,
                            serverDate = readResponse.serverDate
                        )
                        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                            viewModel.setGradeBookData(gradeIndex, netWorkResponse.data!!)
                            netWorkResponse.data?.let {
                                saveGradeBook(it, saveMode, gradeIndex.toString())
                            }
                        }
                        if (logoutOnError) {
                            Interfaces.getUserProvider().logout()
                        }
                    } else if (readResponse.code == "2007") {
                        // Code "2007" calls the provider's handler whatever logoutOnError is, and
                        // yields a failure whose code is fixed to "2007".
                        Interfaces.getUserProvider().handleCode2007()
                        netWorkResponse = NetWorkResponse(
                            code = "2007",
                            msg = readResponse.msg ?: "",
                            data = null,
                            netWorkStatus = NetWorkStatus.Failure,
                            serverDate = readResponse.serverDate
                        )
                        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                            viewModel.setGradeBookData(gradeIndex, netWorkResponse.data!!)
                            netWorkResponse.data?.let {
                                saveGradeBook(it, saveMode, gradeIndex.toString())
                            }
                        }
                    } else {
                        // A "badge" extra with a non-empty data list replaces the provider's medal
                        // list and then notifies listeners; a null or empty list leaves the
                        // current medals as they are.
                        if (readResponse.extra!=null&&readResponse.extra?.type == "badge") {
                            val data = readResponse.extra?.data
                            if (!data.isNullOrEmpty()) {
                                Interfaces.getUserProvider().getMedalList().clear()
                                Interfaces.getUserProvider().getMedalList().addAll(readResponse.extra?.data!!)
                                Interfaces.getUserProvider().notifyMedalsChanged()
                            }
                        }
                        // When data is present, the server code and message are copied to the
                        // outer variables first, so an exception after this point reports them
                        // instead of the fallbacks.
                        if (readResponse.data != null) {
                            msg = readResponse.msg ?: ""
                            code = readResponse.code ?: ""
                            val typeP = FetchBooksCallbackTypeToken().type
                            // The loosely parsed data is written back to JSON and read again with
                            // the type token to get a real GradeBookData; a null result fails the
                            // !! check and lands in the catch.
                            val gradeBook = gson.fromJson<GradeBookData>(gson.toJson(readResponse.data), typeP)!!
                            if (rawData) {
                                // keep the "data" field of the body as a raw string as well
                                val jsonElement = JsonParser.parseString(json)
                                val jsonObject = jsonElement.asJsonObject
                                val jsonDataElement = jsonObject.get("data")
                                // Objects and arrays are serialized back to JSON text, and a
                                // primitive gives its string form (the number 5 becomes "5", a
                                // string loses its quotes); JSON null or anything else gives an
                                // empty string.
                                val dataString = when {
                                    jsonDataElement.isJsonObject -> {
                                        Gson().toJson(jsonDataElement.asJsonObject)
                                    }
                                    jsonDataElement.isJsonArray -> {
                                        Gson().toJson(jsonDataElement.asJsonArray)
                                    }
                                    jsonDataElement.isJsonPrimitive -> {
                                        jsonDataElement.asString
                                    }
                                    jsonDataElement.isJsonNull -> {
                                        ""
                                    }
                                    else -> ""
                                }
                                // This success response carries both the typed grade book and the
                                // raw data string; a missing server code becomes "-1000".
                                netWorkResponse = NetWorkResponse(
                                    code = readResponse.code ?: "-1000",
                                    msg = readResponse.msg ?: "",
                                    data = gradeBook,
                                    rawData = dataString,
                                    serverDate = readResponse.serverDate,
                                    netWorkStatus = NetWorkStatus.Success
                                )
                                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                    viewModel.setGradeBookData(gradeIndex, netWorkResponse.data!!)
                                    netWorkResponse.data?.let {
                                        saveGradeBook(it, saveMode, gradeIndex.toString())
                                    }
                                }
                            } else {
                                // This is the same success response without the raw string, built
                                // when rawData is false.
                                netWorkResponse = NetWorkResponse(
                                    readResponse.code ?: "-1000",
                                    readResponse.msg ?: "",
                                    gradeBook,
                                    netWorkStatus = NetWorkStatus.Success,
                                    serverDate = readResponse.serverDate
                                )
                                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                    viewModel.setGradeBookData(gradeIndex, netWorkResponse.data!!)
                                    netWorkResponse.data?.let {
                                        saveGradeBook(it, saveMode, gradeIndex.toString())
                                    }
                                }
                            }
                        } else {
                            // The body has no data, so this is marked Success but holds null data,
                            // and the guard stores nothing.
                            netWorkResponse = NetWorkResponse(
                                readResponse.code ?: "-1000", readResponse.msg ?: "",
                                data = null,
                                netWorkStatus = NetWorkStatus.Success,
                                serverDate = readResponse.serverDate
                            )
                            if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                viewModel.setGradeBookData(gradeIndex, netWorkResponse.data!!)
                                netWorkResponse.data?.let {
                                    saveGradeBook(it, saveMode, gradeIndex.toString())
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from reading, parsing or the provider calls above ends here
                    // and is logged under the tag "RetrofitUtil".
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // Server values already copied are kept. Otherwise, for example when the body
                    // is not valid JSON, code becomes "-1001" and msg becomes the network-error
                    // text.
                    code = code.ifEmpty { "-1001" }
                    msg = msg.ifEmpty { getString2(R.string.network_error) }
                    netWorkResponse = NetWorkResponse(code, msg, netWorkStatus = NetWorkStatus.Failure)
                    if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                        viewModel.setGradeBookData(gradeIndex, netWorkResponse.data!!)
                        netWorkResponse.data?.let {
                            saveGradeBook(it, saveMode, gradeIndex.toString())
                        }
                    }
                }
            } ?: run {
                // A 2xx reply with no body gets the same "-1000" failure that onFailure builds.
                val netWorkResponse: NetWorkResponse<GradeBookData> =
                    NetWorkResponse("-1000", getString2(R.string.network_error), netWorkStatus = NetWorkStatus.Failure)
                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                    viewModel.setGradeBookData(gradeIndex, netWorkResponse.data!!)
                    netWorkResponse.data?.let {
                        saveGradeBook(it, saveMode, gradeIndex.toString())
                    }
                }
            }
        } else {
            // A non-2xx reply uses the HTTP status as the code and the HTTP reason phrase as the
            // message, so a 404 becomes "404".
            val netWorkResponse: NetWorkResponse<GradeBookData> =
                NetWorkResponse(
                    response.code().toString(), response.message() ?: "",
                    netWorkStatus = NetWorkStatus.Failure
                )
            if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                viewModel.setGradeBookData(gradeIndex, netWorkResponse.data!!)
                netWorkResponse.data?.let {
                    saveGradeBook(it, saveMode, gradeIndex.toString())
                }
            }
        }
    }

}
