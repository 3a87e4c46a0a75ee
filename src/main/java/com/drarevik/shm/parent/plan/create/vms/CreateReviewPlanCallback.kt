/*
 * Handles the HTTP result of a review-plan creation request and turns every outcome into
 * view-model state. Each path first drops the url entry from the shared Retrofit call map and
 * wraps the outcome in a NetWorkResponse. It then sets isSubmitting to false. Finally it sets
 * questionMode to 2 and stores planName when that response reports success with non-blank data, or
 * sets it to 3 otherwise. Before that, server codes 1001, 103, 105 and 2007 trigger user-provider
 * actions, and a badge extra replaces the shared medal list.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.google.gson.Gson
import com.google.gson.JsonParser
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
  * url serves both as the call-map key removed on completion and as the value compared with the
  * sign-in path. clearUser decides whether codes 1001, 103 and 105 wipe stored user info. rawData
  * adds the raw data element as text to the success response. viewModel receives isSubmitting,
  * planName and questionMode.
  */
 class CreateReviewPlanCallback(private val url: String, private val clearUser: Boolean, private val rawData: Boolean, private val viewModel: ReviewPlanCreateViewModel) :
    Callback<ResponseBody> {
    /**
     * A transport-level failure becomes a Failure response with code -1000 and the network_error
     * text before the view model is updated.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removes this request's entry before any early return, so no path below leaves it in the
        // map.
        RetrofitUtil.getCallMap()?.remove(url)
        NetWorkResponse<Any>("-1000", getString2(R.string.network_error), null, null, null, null, NetWorkStatus.Failure).let {
            viewModel.isSubmitting = false
            if (it.isSuccess() && (it.data as CharSequence?)?.isNotBlank() == true) {
                viewModel.planName = (it.data as String?) ?: ""
                viewModel.questionMode.intValue = 2
                return
            }
            viewModel.questionMode.intValue = 3
        }
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.getCallMap()?.remove(url)
        if (response.isSuccessful) {
            var data = response.body()
            // A successful HTTP status with no body is handled like a transport failure, with code
            // -1000 and the network_error text.
            if (data == null) {
                NetWorkResponse<Any>("-1000", getString2(R.string.network_error), null, null, null, null, NetWorkStatus.Failure).run {
                    viewModel.isSubmitting = false
                    if (this.isSuccess() && (this.data as CharSequence?)?.isNotBlank() == true) {
                        viewModel.planName = (this.data as String?) ?: ""
                        viewModel.questionMode.intValue = 2
                        return
                    }
                    viewModel.questionMode.intValue = 3
                    return
                }
            }

            // Declared outside the try so that, if converting data throws after these are filled,
            // the catch block reuses the server's code and message.
            var msg = ""
            var code = ""
            try {
                val body = data.string()
                val gson = Gson()
                // The envelope is parsed with the raw NetWorkResponse class; malformed JSON throws
                // here and ends in the catch block.
                val responseBody = gson.fromJson(body, NetWorkResponse::class.java) as NetWorkResponse<Any>
                // The server date is stored for every parsed reply, before any code-specific
                // branch can return.
                ServerDateStore.setServerDate(responseBody.serverDate)
                Logger.error("-----","---tag:::"+url+"---code::::"+responseBody.code)
                // Code 1001 clears stored user info, when clearUser is set, before failure is
                // reported to the view model.
                if (responseBody.code == "1001") {
                    if (clearUser) Interfaces.getUserProvider().clearUserInfo()
                    NetWorkResponse<Any>(responseBody.code, responseBody.msg ?: "", null, null, null, null, NetWorkStatus.Failure, responseBody.serverDate).apply {
                        viewModel.isSubmitting = false
                        if (this.isSuccess() && (this.data as CharSequence?)?.isNotBlank() == true) {
                            viewModel.planName = (this.data as String?) ?: ""
                            viewModel.questionMode.intValue = 2
                            return
                        }
                        viewModel.questionMode.intValue = 3
                        return
                    }
                }
                // The sign-in request itself is excluded from this handling
                if ((responseBody.code == "103" || responseBody.code == "105") && url != "api/app/v1/user/signIn") {
                    NetWorkResponse<Any>(responseBody.code, responseBody.msg ?: "", null, null, null, null, NetWorkStatus.Failure, responseBody.serverDate).apply {
                        viewModel.isSubmitting = false
                        if (this.isSuccess() && (this.data as CharSequence?)?.isNotBlank() == true) {
                            viewModel.planName = (this.data as String?) ?: ""
                            viewModel.questionMode.intValue = 2
                        } else {
                            viewModel.questionMode.intValue = 3
                        }
                    }
                    // Here clearing runs after the view model is updated, the reverse of the 1001
                    // order; the return keeps the general handling below from running.
                    if (clearUser) Interfaces.getUserProvider().clearUserInfo()
                    return
                }
                // Code 2007 calls handleEmptyTag on the user provider and then reports failure; no
                // user info is cleared in this case.
                if (responseBody.code == "2007") {
                    Interfaces.getUserProvider().handleEmptyTag()
                    NetWorkResponse<Any>("2007", responseBody.msg ?: "", null, null, null, null, NetWorkStatus.Failure, responseBody.serverDate).apply {
                        viewModel.isSubmitting = false
                        if (this.isSuccess() && (this.data as CharSequence?)?.isNotBlank() == true) {
                            viewModel.planName = (this.data as String?) ?: ""
                            viewModel.questionMode.intValue = 2
                            return
                        }
                        viewModel.questionMode.intValue = 3
                    }
                    return
                }
                // A badge extra with non-empty data replaces the provider's medal list in place
                // and then calls notifyMedalsChanged. There is no return here, so the normal data
                // handling still follows.
                if (responseBody.extra?.type.equals("badge") && !responseBody.extra?.data.isNullOrEmpty()) {
                    Interfaces.getUserProvider().getMedalList().clear()
                    Interfaces.getUserProvider().getMedalList().addAll(responseBody.extra?.data!!)
                    Interfaces.getUserProvider().notifyMedalsChanged()
                }

                // Only a non-null data field leads to a response carrying a converted value;
                // otherwise the else branch builds one with no data.
                if (responseBody.data != null) {
                    msg = responseBody.msg ?: ""
                    code = responseBody.code ?: ""
                    val type = StringTypeToken().type
                    // data is written back to JSON and reread as a String, so the JSON string
                    // "plan A" becomes the text plan A. The !! throws if the reread yields null,
                    // and the catch then turns that into a failure.
                    val objectResponse = gson.fromJson<Any>(gson.toJson(responseBody.data), type)!!
                    // rawData reparses the whole body to recover the data element as text,
                    // separately from the String conversion above.
                    if (rawData) {
                        val jsonObject = JsonParser.parseString(body).asJsonObject
                        val originData = jsonObject["data"]
                        // Objects and arrays are re-serialised as JSON text, a primitive such as
                        // 42 becomes "42", and a JSON null becomes an empty string.
                        val stringResponse = when {
                            originData.isJsonObject -> {
                                Gson().toJson(originData.asJsonObject)
                            }
                            originData.isJsonArray -> {
                                Gson().toJson(originData.asJsonArray)
                            }
                            originData.isJsonPrimitive -> {
                                originData.asString
                            }
                            originData.isJsonNull -> {
                                ""
                            }
                            else -> {
                                ""
                            }
                        }
                        // The raw text goes in the sixth constructor slot, which the non-raw
                        // response below leaves null; the return skips that second response.
                        NetWorkResponse(
                            responseBody.code ?: "-1000",
                            responseBody.msg ?: "",
                            objectResponse,
                            null,
                            null,
                            stringResponse,
                            NetWorkStatus.Success,
                            responseBody.serverDate
                        ).apply {
                            viewModel.isSubmitting = false
                            if (this.isSuccess() && (this.data as CharSequence?)?.isNotBlank() == true) {
                                viewModel.planName = (this.data as String?) ?: ""
                                viewModel.questionMode.intValue = 2
                                return
                            }
                            viewModel.questionMode.intValue = 3
                        }
                        return
                    }

                    NetWorkResponse(
                        responseBody.code ?: "-1000",
                        responseBody.msg ?: "",
                        objectResponse,
                        null,
                        null,
                        null,
                        NetWorkStatus.Success,
                        responseBody.serverDate
                    ).apply {
                        viewModel.isSubmitting = false
                        if (this.isSuccess() && (this.data as CharSequence?)?.isNotBlank() == true) {
                            viewModel.planName = (this.data as String?) ?: ""
                            viewModel.questionMode.intValue = 2
                            return
                        }
                        viewModel.questionMode.intValue = 3
                    }
                } else {
                    // The response is marked Success even without data; the result still depends
                    // on the same isSuccess and non-blank data check.
                    NetWorkResponse<Any>(responseBody.code ?: "-1000", responseBody.msg ?: "", null, null, null, null, NetWorkStatus.Success, responseBody.serverDate).apply {
                        viewModel.isSubmitting = false
                        if (this.isSuccess() && (this.data as CharSequence?)?.isNotBlank() == true) {
                            viewModel.planName = (this.data as String?) ?: ""
                            viewModel.questionMode.intValue = 2
                            return
                        }
                        viewModel.questionMode.intValue = 3
                    }
                }
            } catch (e: Exception) {
                // Any parsing, casting or null-assertion failure inside the try ends here and is
                // logged under the RetrofitUtil tag.
                Logger.error("RetrofitUtil", e.message ?: "")
                // Falls back to -1001 and the network_error text only when code and msg were not
                // captured earlier. For example, a conversion failure after data was found keeps
                // the server's code.
                code = code.ifEmpty { "-1001" }
                msg = msg.ifEmpty { getString2(R.string.network_error) }
                NetWorkResponse<Any>(code, msg, null, null, null, null, NetWorkStatus.Failure).let {
                    viewModel.isSubmitting = false
                    if (it.isSuccess() && (it.data as CharSequence?)?.isNotBlank() == true) {
                        viewModel.planName = (it.data as String?) ?: ""
                        viewModel.questionMode.intValue = 2
                        return
                    }
                    viewModel.questionMode.intValue = 3
                }

            }
        } else {
            // An unsuccessful HTTP status is reported with the status as code, so 404 becomes
            // "404", and with the HTTP reason phrase as msg.
            NetWorkResponse<Any>(response.code().toString(), response.message() ?: "", null, null, null, null, NetWorkStatus.Failure).let {
                viewModel.isSubmitting = false
                if (it.isSuccess() && (it.data as CharSequence?)?.isNotBlank() == true) {
                    viewModel.planName = (it.data as String?) ?: ""
                    viewModel.questionMode.intValue = 2
                    return
                }
                viewModel.questionMode.intValue = 3
            }
        }
    }
}
