/*
 * Reports the outcome of one plan-create HTTP call to
 * ErrAndWeaksPlanCreateViewModel.deliverResult, keyed by the request's type and requestId.
 * Transport errors arrive through onFailure. Every reply arrives through onResponse, which removes
 * the tag from RetrofitUtil's call map and then checks these in order: HTTP status, body presence,
 * session codes 1001, 103/105 and 2007, a badge extra, and the data field. Successful data is
 * delivered as parsed Gson values and, when dataAsString is set, also as text.
 */
package com.drarevik.shm.parent.plan.create.vms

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
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One instance serves one request. tag keys the in-flight call in RetrofitUtil and is matched
 * against the sign-in path. logoutOnError gates logout on session codes. dataAsString adds the
 * data field as text to a success.
 */
internal class TextbookOptionsCallback(
    private val tag: String,
    private val logoutOnError: Boolean,
    private val dataAsString: Boolean,
    private val viewModel: ErrAndWeaksPlanCreateViewModel,
    private val request: ShareUiPlanCreateRequest
) : Callback<ResponseBody> {
    /**
     * No reply reached the client; the view model gets a failure with code -1000 and the localized
     * network-error message.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The call-map entry is removed before any result is delivered.
        RetrofitUtil.getCallMap()?.remove(tag)
        val failedResponse = NetWorkResponse<String>(
            code = "-1000",
            msg = getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        ErrAndWeaksPlanCreateViewModel.deliverResult(
            viewModel,
            request.type,
            request.requestId,
            failedResponse.stringData,
            failedResponse.isSuccess
        )
    }

    /**
     * Only 2xx replies are parsed; any other status is reported from the status line alone.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.getCallMap()?.remove(tag)
        if (response.isSuccessful) {
            // A successful status with a null body becomes the same -1000 failure as a transport
            // error.
            val body = response.body() ?: run {
                val failed = NetWorkResponse<String>(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                ErrAndWeaksPlanCreateViewModel.deliverResult(
                    viewModel,
                    request.type,
                    request.requestId,
                    failed.stringData,
                    failed.isSuccess
                )
                return
            }
            // These stay empty until every early return has been passed, so the catch block
            // reports -1001 and the generic text for early exceptions and the server's code and
            // message for later ones.
            var code = ""
            var msg = ""
            var rawText = ""
            try {
                // The body can be read only once, so the text is kept for the second parse in the
                // dataAsString branch.
                rawText = body.string()
                val gson = Gson()
                // Parsing into the raw class leaves data as generic Gson values; the cast to
                // NetWorkResponse<Any> is unchecked.
                val baseResponse = gson.fromJson(rawText, NetWorkResponse::class.java) as NetWorkResponse<Any>
                // Every parsed reply updates the stored server date, including the session-error
                // replies below.
                ServerDateStore.setServerDate(baseResponse.serverDate)
                Logger.error("-----", "---tag:::$tag---code::::${baseResponse.code}")
                // With code 1001, the user is logged out first when logoutOnError is set, and then
                // a failure with no data is delivered.
                if (baseResponse.code == "1001") {
                    if (logoutOnError) {
                        Interfaces.getUserProvider().logout()
                    }
                    val delivered = NetWorkResponse<Any>(
                        code = baseResponse.code,
                        msg = baseResponse.msg.orEmpty(),
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = baseResponse.serverDate
                    )
                    ErrAndWeaksPlanCreateViewModel.deliverResult(
                        viewModel,
                        request.type,
                        request.requestId,
                        delivered.stringData,
                        delivered.isSuccess
                    )
                    return
                }
                // On any path but sign-in, codes 103 and 105 deliver a failure and only then log
                // out when allowed. On the sign-in path these codes continue to the checks below.
                if ((baseResponse.code == "103" || baseResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                    val delivered = NetWorkResponse<Any>(
                        code = baseResponse.code,
                        msg = baseResponse.msg.orEmpty(),
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = baseResponse.serverDate
                    )
                    ErrAndWeaksPlanCreateViewModel.deliverResult(
                        viewModel,
                        request.type,
                        request.requestId,
                        delivered.stringData,
                        delivered.isSuccess
                    )
                    if (logoutOnError) {
                        Interfaces.getUserProvider().logout()
                    }
                    return
                }
                if (baseResponse.code == "2007") {
                    // The user provider handles 2007 whether or not logoutOnError is set.
                    Interfaces.getUserProvider().handleCode2007()
                    val delivered = NetWorkResponse<Any>(
                        code = "2007",
                        msg = baseResponse.msg.orEmpty(),
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = baseResponse.serverDate
                    )
                    ErrAndWeaksPlanCreateViewModel.deliverResult(
                        viewModel,
                        request.type,
                        request.requestId,
                        delivered.stringData,
                        delivered.isSuccess
                    )
                    return
                }
                val extra = baseResponse.extra
                // The medal list is cleared and refilled only when the badge extra carries at
                // least one item, and then onMedalsUpdated is called.
                if (extra != null && extra.type == "badge") {
                    val badge = extra.data
                    if (!badge.isNullOrEmpty()) {
                        Interfaces.getUserProvider().getMedalList().clear()
                        Interfaces.getUserProvider().getMedalList().addAll(badge)
                        Interfaces.getUserProvider().onMedalsUpdated()
                    }
                }
                // Missing data is delivered as a success with no payload, with -1000 standing in
                // for a missing code.
                if (baseResponse.data == null) {
                    val delivered = NetWorkResponse<Any>(
                        code = baseResponse.code ?: "-1000",
                        msg = baseResponse.msg.orEmpty(),
                        data = null,
                        status = NetWorkStatus.Success,
                        serverDate = baseResponse.serverDate
                    )
                    ErrAndWeaksPlanCreateViewModel.deliverResult(
                        viewModel,
                        request.type,
                        request.requestId,
                        delivered.stringData,
                        delivered.isSuccess
                    )
                    return
                }
                msg = baseResponse.msg.orEmpty()
                code = baseResponse.code.orEmpty()
                // The data is serialized and parsed again with an Any token, giving maps, lists,
                // strings, booleans and doubles; for example [1,2] becomes a list of 1.0 and 2.0.
                val typeToken = object : TypeToken<Any>() {}.type
                val parsedData = gson.fromJson<Any>(gson.toJson(baseResponse.data), typeToken)!!
                if (dataAsString) {
                    // The data field is taken from the original text. Objects and arrays come back
                    // as JSON strings, primitives as their bare value such as "7" for 7, and a
                    // JSON null as "".
                    val rawData = JsonParser.parseString(rawText).asJsonObject.get("data")
                        .let { dataElement ->
                            when {
                                dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject)
                                dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray)
                                dataElement.isJsonPrimitive -> dataElement.asString
                                dataElement.isJsonNull -> ""
                                else -> ""
                            }
                        }
                    val delivered = NetWorkResponse<Any>(
                        code = baseResponse.code ?: "-1000",
                        msg = baseResponse.msg.orEmpty(),
                        status = NetWorkStatus.Success,
                        serverDate = baseResponse.serverDate,
                        stringData = rawData,
                        data = parsedData
                    )
                    ErrAndWeaksPlanCreateViewModel.deliverResult(
                        viewModel,
                        request.type,
                        request.requestId,
                        delivered.stringData,
                        delivered.isSuccess
                    )
                } else {
                    // stringData is left unset in this branch; the parsed value goes only into
                    // data.
                    val delivered = NetWorkResponse<Any>(
                        code = baseResponse.code ?: "-1000",
                        msg = baseResponse.msg.orEmpty(),
                        status = NetWorkStatus.Success,
                        serverDate = baseResponse.serverDate,
                        data = parsedData
                    )
                    ErrAndWeaksPlanCreateViewModel.deliverResult(
                        viewModel,
                        request.type,
                        request.requestId,
                        delivered.stringData,
                        delivered.isSuccess
                    )
                }
                return
            } catch (e: Exception) {
                // Malformed JSON, a non-object root or any error raised in the branches above is
                // handled here.
                Logger.error("RetrofitUtil", e.message.orEmpty())
                val failed = NetWorkResponse<String>(
                    code = code.ifEmpty { "-1001" },
                    msg = msg.ifEmpty { getString2(R.string.network_error) },
                    status = NetWorkStatus.Failure
                )
                ErrAndWeaksPlanCreateViewModel.deliverResult(
                    viewModel,
                    request.type,
                    request.requestId,
                    failed.stringData,
                    failed.isSuccess
                )
                return
            }
        } else {
            // The HTTP status code becomes the result code, for example 500 gives "500", and the
            // reason phrase becomes the message.
            val errorCode = response.code().toString()
            val errorMsg = response.message().orEmpty()
            val failed = NetWorkResponse<String>(
                code = errorCode,
                msg = errorMsg,
                status = NetWorkStatus.Failure
            )
            ErrAndWeaksPlanCreateViewModel.deliverResult(
                viewModel,
                request.type,
                request.requestId,
                failed.stringData,
                failed.isSuccess
            )
        }
    }
}
