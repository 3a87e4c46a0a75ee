/*
 * Handles the Retrofit reply for a pre-exam review plan detail request and feeds the outcome into
 * KetReviewPlanDetailViewModel. Both onResponse and onFailure first remove this call's entry,
 * keyed by tag, from RetrofitUtil.callMap, then build a NetWorkResponse and pass it to
 * applyResponse. The body is parsed twice: first as a generic NetWorkResponse to read code, msg,
 * serverDate, extra and data, then that data is re-serialized and read into
 * ExamVocabReviewPlanDetailBean. applyResponse ignores replies whose requestSeq no longer matches
 * the model's, so only the newest request updates the model's state.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.drarevik.shm.parent.plan.ket.ExamVocabReviewPlanDetailBean
import com.tortetra.base.model.ExamVocabPlanSubtype
import com.tortetra.base.model.PlanType
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * requestSeq is the model's sequence number captured when the request was sent, and tag is both
 * the callMap key and the path compared against the sign-in endpoint.
 */
internal class PlanDetailCallback(
    private val tag: String,
    private val hideLoading: Boolean,
    private val rawData: Boolean,
    private val requestSeq: Int,
    private val model: KetReviewPlanDetailViewModel,
) : Callback<ResponseBody> {

    /**
     * Transport-level failures, such as no connection, become a Failure with code "-1000".
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.callMap?.remove(tag)
        val response = NetWorkResponse<ExamVocabReviewPlanDetailBean>("-1000", getString2(R.string.a), status = NetWorkStatus.Failure)
        applyResponse(response)
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(tag)
        if (response.isSuccessful) {
            val body = response.body()
            // An HTTP success with no body is reported the same way as a transport failure.
            if (body == null) {
                applyResponse(NetWorkResponse("-1000", getString2(R.string.a), status = NetWorkStatus.Failure))
                return
            }
            // These are set only once data is present, so if typed parsing then throws, the catch
            // block reports the server's code and message instead of "-1001".
            var lastMsg = ""
            var lastCode = ""
            try {
                // string() consumes the body stream, so strBody is kept and reused below when raw
                // JSON is requested.
                val strBody = body.string()
                val handleLoginCode = hideLoading
                val requestRawJson = rawData
                val gson = Gson()
                val baseResponse = gson.fromJson(strBody, NetWorkResponse::class.java)
                // The server date is recorded for every parsed envelope, whatever its code.
                ServerDateStore.update(baseResponse.serverDate)
                Logger.error("-----", "---tag:::${tag}---code::::${baseResponse.code}")
                when {
                    // Code "1001" is reported as a Failure with the server's message, and the user
                    // is logged out only when handleLoginCode is true.
                    baseResponse.code == "1001" -> {
                        if (handleLoginCode) {
                            Interfaces.userProvider.logout()
                        }
                        applyResponse(
                            NetWorkResponse(
                                code = baseResponse.code,
                                msg = baseResponse.msg ?: "",
                                status = NetWorkStatus.Failure,
                                serverDate = baseResponse.serverDate,
                            )
                        )
                    }
                    (baseResponse.code == "103" || baseResponse.code == "105") && tag != "api/app/v1/user/signIn" -> {
                        // For "103" or "105" on any tag except sign-in, the failure is applied
                        // before logout, the reverse of the "1001" branch.
                        applyResponse(
                            NetWorkResponse(
                                code = baseResponse.code,
                                msg = baseResponse.msg ?: "",
                                status = NetWorkStatus.Failure,
                                serverDate = baseResponse.serverDate,
                            )
                        )
                        if (handleLoginCode) {
                            Interfaces.userProvider.logout()
                        }
                    }
                    // "2007" triggers handlePublicSetting first, then reports a Failure with the
                    // code fixed to "2007".
                    baseResponse.code == "2007" -> {
                        Interfaces.userProvider.handlePublicSetting()
                        applyResponse(
                            NetWorkResponse(
                                code = "2007",
                                msg = baseResponse.msg ?: "",
                                status = NetWorkStatus.Failure,
                                serverDate = baseResponse.serverDate,
                            )
                        )
                    }
                    else -> {
                        when {
                            // Only a "badge" extra with a non-empty list replaces the stored new
                            // medals, clearing the old ones before adding, and then shows them.
                            baseResponse.extra != null && baseResponse.extra!!.type == "badge" && baseResponse.extra!!.data != null && baseResponse.extra!!.data!!.isNotEmpty() -> {
                                Interfaces.userProvider.newMedals().clear()
                                Interfaces.userProvider.newMedals().addAll(baseResponse.extra!!.data!!)
                                Interfaces.userProvider.showMedals()
                            }
                        }
                        // A null data field yields Success without a plan, which applyResponse
                        // then treats as a load error because plan is null.
                        if (baseResponse.data == null) {
                            applyResponse(NetWorkResponse(baseResponse.code ?: "-1000", baseResponse.msg ?: "", status = NetWorkStatus.Success, serverDate = baseResponse.serverDate))
                        } else {
                            lastMsg = baseResponse.msg
                            lastCode = baseResponse.code
                            // The first fromJson left data as an untyped structure, so it is
                            // written back to JSON and read again with the type token to get a
                            // typed bean.
                            val dataStr = gson.toJson(baseResponse.data)
                            val type = ExamVocabReviewPlanDetailTypeToken().type
                            val data = gson.fromJson<ExamVocabReviewPlanDetailBean>(dataStr, type)!!
                            // The original body's data node is turned into text: objects and
                            // arrays are re-serialized, a primitive uses its string form (data 5
                            // gives "5"), and JSON null gives "".
                            if (requestRawJson) {
                                val dataJsonElement = JsonParser.parseString(strBody).asJsonObject.get("data")
                                val dataJson = when {
                                    dataJsonElement.isJsonObject -> Gson().toJson(dataJsonElement.asJsonObject)
                                    dataJsonElement.isJsonArray -> Gson().toJson(dataJsonElement.asJsonArray)
                                    dataJsonElement.isJsonPrimitive -> dataJsonElement.asString
                                    dataJsonElement.isJsonNull -> ""
                                    else -> ""
                                }
                                applyResponse(NetWorkResponse(baseResponse.code ?: "-1000", baseResponse.msg ?: "", data, stringData = dataJson, status = NetWorkStatus.Success, serverDate = baseResponse.serverDate))
                            } else {
                                applyResponse(NetWorkResponse(baseResponse.code ?: "-1000", baseResponse.msg ?: "", data, status = NetWorkStatus.Success, serverDate = baseResponse.serverDate))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception here, such as malformed JSON, ends as a Failure, with code "-1001"
                // unless lastCode was already filled.
                Logger.error("RetrofitUtil", e.message ?: "")
                applyResponse(
                    NetWorkResponse(
                        code = lastCode.ifEmpty { "-1001" },
                        msg = lastMsg.ifEmpty { getString2(R.string.a) },
                        status = NetWorkStatus.Failure,
                    )
                )
            }
        } else {
            // A non-2xx status is passed on as its number in text, so HTTP 500 gives code "500".
            applyResponse(
                NetWorkResponse(
                    code = response.code().toString(),
                    msg = response.message() ?: "",
                    status = NetWorkStatus.Failure,
                )
            )
        }
    }

    private fun applyResponse(response: NetWorkResponse<ExamVocabReviewPlanDetailBean>) {
        // A stale reply is dropped without changes: with model.requestSeq 3 and this callback's
        // requestSeq 2, nothing is set and requesting stays true for the newer request.
        if (requestSeq != model.requestSeq) return
        model.requesting.value = false
        val plan = response.data
        // The plan is accepted only if the response succeeded, its planId matches the model's, its
        // type is exam vocabulary and its subtype is PRE_EXAM_REVIEW. Anything else sets
        // loadError.
        if (response.isSuccess() && plan != null && plan.planId == model.planId
            && PlanType.isExamVocab(plan.planType)
            && plan.planSubtype == ExamVocabPlanSubtype.PRE_EXAM_REVIEW.type
        ) {
            model.applyPlanData(plan)
            model.planLoaded.value = true
            return
        }
        model.loadError.value = true
        // The server's message is shown only for a failed response with non-blank text. A
        // successful reply that failed the plan checks shows the generic string.
        val msg = when {
            !response.isSuccess() && !response.msg.isBlank() -> response.msg
            else -> getString2(Res.R.string.t3)
        }
        showShortAppText(msg)
        // Code "8031" also sends the user to the home screen after the toast.
        if (response.code == "8031") {
            ZNavigator.navigateHome()
        }
    }
}
