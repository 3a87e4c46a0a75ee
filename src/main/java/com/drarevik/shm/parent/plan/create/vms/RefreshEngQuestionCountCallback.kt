/*
 * Takes the raw Retrofit reply to a question-count request and pushes the count into
 * ReviewPlanCreateViewModel. Both callbacks first remove apiPath from RetrofitUtil's call map.
 * They then build a NetWorkResponse typed to EngQuestionCountBean for the outcome at hand: a
 * transport failure, an HTTP error, an empty body, a special server code, a null data field, or a
 * parsed count. Every branch passes through the same guard, so questionCount and hasSelectedUnits
 * change only when that response reports success and carries data. Codes 1001, 103/105 and 2007
 * act on the user provider before returning, and a badge extra replaces the provider's medal list.
 */
package com.drarevik.shm.parent.plan.create.vms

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
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * apiPath keys the call map entry and is compared against the sign-in path. clearUser decides
 * whether codes 1001 and 103/105 clear the stored user. dataIsRaw makes the success path also keep
 * the body's data field as a JSON string.
 */
class RefreshEngQuestionCountCallback(
    private val apiPath: String,
    private val clearUser: Boolean,
    private val dataIsRaw: Boolean,
    private val viewModel: ReviewPlanCreateViewModel
) : Callback<ResponseBody> {

    /**
     * On a transport-level failure this builds a -1000 response with the localized network error
     * text and Failure status, then runs the shared update guard.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Drops this request's entry, keyed by apiPath, from the shared call map before any result
        // handling.
        RetrofitUtil.getCallMap()?.remove(apiPath)
        val response = NetWorkResponse<EngQuestionCountBean>(
            code = "-1000",
            msg = getString2(R.string.network_error),
            netWorkStatus = NetWorkStatus.Failure
        )
        if (response.isSuccess && response.data != null) {
            viewModel.questionCount.intValue = response.data?.totalCount ?: 0
            // hasSelectedUnits follows the count: a count of 0 gives false, and a count of 12
            // gives true.
            viewModel.hasSelectedUnits.value = viewModel.questionCount.intValue > 0
        }
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.getCallMap()?.remove(apiPath)
        // lastMsg and lastCode are set only once parsing reaches the data stage. If a later step
        // throws, the catch block reports the server's code and message instead of the -1001
        // fallback.
        var lastMsg = ""
        var lastCode = ""
        if (response.isSuccessful) {
            response.body()?.let { body ->
                try {
                    // OkHttp's string() consumes the body, so the text is kept in responseText and
                    // reused by the raw-data branch instead of being read twice.
                    val responseText = body.string()
                    val gson = Gson()
                    // The envelope is parsed untyped first, so data stays a generic Gson structure
                    // until it is re-serialized into EngQuestionCountBean further down.
                    val response1 = gson.fromJson(
                        responseText,
                        NetWorkResponse::class.java
                    ) as NetWorkResponse<*>

                    // The server date is stored before any code checks, so error replies also
                    // update ServerDateStore.
                    ServerDateStore.setServerDate(response1.serverDate)

                    Logger.error(
                        "-----",
                        "---tag:::" + apiPath + "---code::::" + response1.code
                    )

                    // Code 1001 clears the user only when clearUser is set, then ends handling
                    // with a Failure response.
                    if (response1.code == "1001") {
                        if (clearUser) Interfaces.getUserProvider().clearUser()

                        val response: NetWorkResponse<EngQuestionCountBean> =
                            NetWorkResponse<EngQuestionCountBean>(
                                code = response1.code,
                                msg = response1.msg ?: "",
                                serverDate = response1.serverDate,
                                netWorkStatus = NetWorkStatus.Failure
                            )
                        if (response.isSuccess && response.data != null) {
                            viewModel.questionCount.intValue = response.data?.totalCount ?: 0
                            viewModel.hasSelectedUnits.value = viewModel.questionCount.intValue > 0
                        }
                        return
                    } else if ((response1.code == "103" || response1.code == "105")
                        && apiPath != "api/app/v1/user/signIn"
                    ) {
                        // Codes 103 and 105 are handled here for every path except sign-in, whose
                        // replies fall through to normal parsing. The user is cleared after the
                        // guard when clearUser is set.
                        val response: NetWorkResponse<EngQuestionCountBean> =
                            NetWorkResponse<EngQuestionCountBean>(
                                code = response1.code,
                                msg = response1.msg ?: "",
                                serverDate = response1.serverDate,
                                netWorkStatus = NetWorkStatus.Failure
                            )
                        if (response.isSuccess && response.data != null) {
                            viewModel.questionCount.intValue = response.data?.totalCount ?: 0
                            viewModel.hasSelectedUnits.value = viewModel.questionCount.intValue > 0
                        }

                        if (clearUser)
                            Interfaces.getUserProvider().clearUser()

                        return
                    } else if (response1.code == "2007") {
                        // Code 2007 calls handleNoAuthority whatever clearUser says.
                        Interfaces.getUserProvider().handleNoAuthority()

                        val response: NetWorkResponse<EngQuestionCountBean> =
                            NetWorkResponse<EngQuestionCountBean>(
                                code = "2007",
                                msg = response1.msg ?: "",
                                serverDate = response1.serverDate,
                                netWorkStatus = NetWorkStatus.Failure
                            )
                        if (response.isSuccess && response.data != null) {
                            viewModel.questionCount.intValue = response.data?.totalCount ?: 0
                            viewModel.hasSelectedUnits.value = viewModel.questionCount.intValue > 0
                        }
                        return
                    }

                    // A badge extra with at least one medal replaces the provider's medal list
                    // wholesale and then notifies the provider. An empty or missing list leaves
                    // the existing medals as they are.
                    if (response1.extra?.type == "badge") {
                        val data: Collection<MedalBean>? = response1.extra?.data
                        if (data != null && data.isNotEmpty()) {
                            Interfaces.getUserProvider().getMedalList().clear()
                            Interfaces.getUserProvider().getMedalList().addAll(response1.extra?.data!!)
                            Interfaces.getUserProvider().onMedalsReceived()
                        }
                    }

                    // A reply without data ends here with a Success response that carries no bean.
                    // The code falls back to -1000 if the server sent none.
                    if (response1.data == null) {
                        val response: NetWorkResponse<EngQuestionCountBean> =
                            NetWorkResponse<EngQuestionCountBean>(
                                code = response1.code ?: "-1000",
                                msg = response1.msg ?: "",
                                serverDate = response1.serverDate,
                                netWorkStatus = NetWorkStatus.Success
                            )
                        if (response.isSuccess && response.data != null) {
                            viewModel.questionCount.intValue = response.data?.totalCount ?: 0
                            viewModel.hasSelectedUnits.value = viewModel.questionCount.intValue > 0
                        }
                        return
                    }

                    // These are recorded only after the early-return codes and the null-data case
                    // have been ruled out.
                    lastMsg = response1.msg
                    lastCode = response1.code

                    val type = object : TypeToken<EngQuestionCountBean>() {}.type
                    // Round-tripping data through toJson and fromJson turns Gson's generic
                    // structure into EngQuestionCountBean. The !! sends a null result into the
                    // catch block.
                    val countBean = gson.fromJson<EngQuestionCountBean>(gson.toJson(response1.data), type)!!
                    if (dataIsRaw) {
                        // Keep the raw "data" field of the body as a JSON string
                        val jsonElement = JsonParser.parseString(responseText).asJsonObject.get("data")
                        // Objects and arrays are re-serialized, a primitive is taken in its string
                        // form (a number 5 becomes "5"), and JSON null becomes an empty string.
                        val dataJson = when {
                            jsonElement.isJsonObject -> Gson().toJson(jsonElement.asJsonObject)
                            jsonElement.isJsonArray -> Gson().toJson(jsonElement.asJsonArray)
                            jsonElement.isJsonPrimitive -> jsonElement.asString
                            jsonElement.isJsonNull -> ""
                            else -> ""
                        }

                        // The raw string travels as stringData next to the typed bean, and only
                        // the bean feeds the view model.
                        val response: NetWorkResponse<EngQuestionCountBean> =
                            NetWorkResponse<EngQuestionCountBean>(
                                code = response1.code ?: "-1000",
                                msg = response1.msg ?: "",
                                serverDate = response1.serverDate,
                                data = countBean,
                                stringData = dataJson,
                                netWorkStatus = NetWorkStatus.Success
                            )
                        if (response.isSuccess && response.data != null) {
                            viewModel.questionCount.intValue = response.data?.totalCount ?: 0
                            viewModel.hasSelectedUnits.value = viewModel.questionCount.intValue > 0
                        }

                    } else {
                        // Without dataIsRaw the response carries only the typed bean.
                        val response: NetWorkResponse<EngQuestionCountBean> =
                            NetWorkResponse<EngQuestionCountBean>(
                                code = response1.code ?: "-1000",
                                msg = response1.msg ?: "",
                                serverDate = response1.serverDate,
                                data = countBean,
                                netWorkStatus = NetWorkStatus.Success
                            )
                        if (response.isSuccess && response.data != null) {
                            viewModel.questionCount.intValue = response.data?.totalCount ?: 0
                            viewModel.hasSelectedUnits.value = viewModel.questionCount.intValue > 0
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from reading, parsing or conversion is logged and becomes a
                    // Failure response. That response uses lastCode and lastMsg when they are set,
                    // and otherwise -1001 and the network error text.
                    Logger.error("RetrofitUtil", e.message ?: "")

                    val response: NetWorkResponse<EngQuestionCountBean> =
                        NetWorkResponse<EngQuestionCountBean>(
                            code = lastCode.ifEmpty { "-1001" },
                            msg = lastMsg.ifEmpty { getString2(R.string.network_error) },
                            netWorkStatus = NetWorkStatus.Failure
                        )
                    if (response.isSuccess && response.data != null) {
                        viewModel.questionCount.intValue = response.data?.totalCount ?: 0
                        viewModel.hasSelectedUnits.value = viewModel.questionCount.intValue > 0
                    }
                }
            } ?: run {
                // A successful HTTP status with no body is handled like a transport failure, with
                // code -1000.
                val response: NetWorkResponse<EngQuestionCountBean> =
                    NetWorkResponse<EngQuestionCountBean>(
                        code = "-1000",
                        msg = getString2(R.string.network_error),
                        netWorkStatus = NetWorkStatus.Failure
                    )
                if (response.isSuccess && response.data != null) {
                    viewModel.questionCount.intValue = response.data?.totalCount ?: 0
                    viewModel.hasSelectedUnits.value = viewModel.questionCount.intValue > 0
                }
            }
        } else {
            // For a non-2xx HTTP status, the status number becomes the code (404 gives "404") and
            // the HTTP reason phrase becomes the message.
            val response: NetWorkResponse<EngQuestionCountBean> =
                NetWorkResponse<EngQuestionCountBean>(
                    code = response.code().toString(),
                    msg = response.message() ?: "",
                    netWorkStatus = NetWorkStatus.Failure
                )
            if (response.isSuccess && response.data != null) {
                viewModel.questionCount.intValue = response.data?.totalCount ?: 0
                viewModel.hasSelectedUnits.value = viewModel.questionCount.intValue > 0
            }
        }
    }
}
