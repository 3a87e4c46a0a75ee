/*
 * Handles the Retrofit reply for a review plan detail request and feeds the outcome into
 * ReviewPlanDetailViewModel. onResponse reads the raw body, parses it with Gson, branches on the
 * server code and passes a rebuilt NetWorkResponse to postResult. onFailure posts a fixed network
 * error instead. postResult either launches ReviewPlanDetailApplier in the view model's scope or
 * sets loadFailed. Each exit first drops the tag from RetrofitUtil's call map and clears
 * isLoading.
 */
package com.drarevik.shm.parent.plan.special

import androidx.lifecycle.viewModelScope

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

import java.lang.reflect.Type

import kotlinx.coroutines.launch

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * tag keys the call in the call map and is compared with the signIn path. clearUser decides
 * whether auth codes log the user out. useRawData also passes the raw data JSON string along.
 */
class LoadPlanDetailCallback(
    private val tag: String,
    private val clearUser: Boolean,
    private val useRawData: Boolean,
    private val viewModel: ReviewPlanDetailViewModel
) : Callback<ResponseBody> {

    // 结果成功且有数据时交给协程处理，否则标记加载失败
    private fun postResult(response: NetWorkResponse<ReviewPlanDetailBean>) {
        // Only a success with non-null data reaches the applier. A Success response built with
        // null data, as in the no-data branch of onResponse, still sets loadFailed.
        if (response.isSuccess() && response.data != null) {
            viewModel.viewModelScope.launch {
                ReviewPlanDetailApplier(viewModel, response).applyResponse()
            }
        } else {
            viewModel.loadFailed.value = true
        }
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // 移除call
        RetrofitUtil.callMap()?.remove(tag)
        
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                var msg: String? = ""
                var code: String? = ""
                try {
                    // string() consumes the body, so rp is kept and reused below for raw data
                    // extraction.
                    val rp = body.string()
                    val gson = Gson()
                    // Parsed with the raw class, so data is untyped here and is converted again
                    // further down.
                    val networkBean = gson.fromJson(rp, NetWorkResponse::class.java)
                    networkBean.let {
                        // Set before any branch, so every parsed reply updates the server date,
                        // failure codes included.
                        ServerDateStore.setServerDate(it.serverDate)
                        Logger.error("-----", "---tag:::$tag" + "---code::::" + it.code)

                        // Unlike 103/105, this branch does not return early; isLoading is cleared
                        // at the end of onResponse.
                        if (it.code == "1001") {
                            if (clearUser) {
                                Interfaces.userProvider.logout()
                            }
                            val response = it.msg
                            postResult(NetWorkResponse(it.code, response ?: "", null, status = NetWorkStatus.Failure, serverDate = it.serverDate))
                        } else if ((it.code == "103" || it.code == "105") && tag != "api/app/v1/user/signIn") {
                            val response = it.msg
                            postResult(NetWorkResponse(it.code, response ?: "", null, status = NetWorkStatus.Failure, serverDate = it.serverDate))
                            viewModel.isLoading.value = false
                            if (clearUser) {
                                Interfaces.userProvider.logout()
                            }
                            return
                        } else if (it.code == "2007"){
                            Interfaces.userProvider.onCode2007()
                            val response = it.msg
                            postResult(NetWorkResponse("2007", response ?: "", null, status = NetWorkStatus.Failure, serverDate = it.serverDate))
                        } else {
                            // The medal list is replaced only for a badge extra with a non-empty
                            // list; an empty list keeps the old medals.
                            if (it.extra?.type == "badge" && !it.extra?.data.isNullOrEmpty()) {
                                Interfaces.userProvider.medalList().clear()
                                Interfaces.userProvider.medalList().addAll(it.extra!!.data!!)
                                Interfaces.userProvider.onMedalsUpdated()
                            }
                            
                            if (it.data != null) {
                                // Captured before conversion, so if the conversion throws, the
                                // catch reports the server's code and message instead of -1001 and
                                // the generic error.
                                msg = it.msg
                                code = it.code
                                val type: Type = ReviewPlanDetailTypeToken().type
                                // Round-trips the untyped data through JSON into
                                // ReviewPlanDetailBean with the type token. The !! throws on a
                                // null result, and the catch turns that into a failure.
                                val detail = gson.fromJson<ReviewPlanDetailBean>(gson.toJson(it.data), type)!!
                                if (useRawData) {
                                    // Re-reads data from the raw text. Objects and arrays become
                                    // their JSON text, a primitive gives its string value, e.g.
                                    // "abc" gives abc, and JSON null gives an empty string.
                                    val jsonElement = JsonParser.parseString(rp).asJsonObject.get("data")
                                    val dataJson = if (jsonElement.isJsonObject) {
                                        Gson().toJson(jsonElement.asJsonObject)
                                    } else if (jsonElement.isJsonArray) {
                                        Gson().toJson(jsonElement.asJsonArray)
                                    } else if (jsonElement.isJsonPrimitive) {
                                        jsonElement.asString
                                    } else if (jsonElement.isJsonNull) {
                                        ""
                                    } else {
                                        ""
                                    }
                                    postResult(NetWorkResponse(
                                        it.code ?: "-1000", 
                                        it.msg ?: "", 
                                        detail, 
                                        null,
                                        null,
                                        dataJson, 
                                        NetWorkStatus.Success,
                                        it.serverDate
                                    ))
                                } else {
                                    postResult(NetWorkResponse(
                                        it.code ?: "-1000", 
                                        it.msg ?: "", 
                                        detail, 
                                        status = NetWorkStatus.Success,
                                        serverDate = it.serverDate
                                    ))
                                }
                                viewModel.isLoading.value = false
                                return
                            }
                            
                            postResult(NetWorkResponse(
                                it.code ?: "-1000", 
                                it.msg ?: "", 
                                null, 
                                status = NetWorkStatus.Success,
                                serverDate = it.serverDate
                            ))
                        }
                    }
                } catch (e: Exception) {
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // Uses -1001 and the network error string when the exception came before code
                    // and msg were captured.
                    postResult(NetWorkResponse(
                        if (code.isNullOrEmpty()) "-1001" else code, 
                        if (msg.isNullOrEmpty()) getString2(R.string.network_error) else msg,
                        status = NetWorkStatus.Failure
                    ))
                }
            } else {
                postResult(NetWorkResponse("-1000", getString2(R.string.network_error), status = NetWorkStatus.Failure))
            }
        } else {
            // Non-2xx replies use the HTTP status as the code, e.g. 404 becomes "404".
            postResult(NetWorkResponse(response.code().toString(), response.message() ?: "", status = NetWorkStatus.Failure))
        }
        viewModel.isLoading.value = false
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.callMap()?.remove(tag)
        
        postResult(NetWorkResponse("-1000", getString2(R.string.network_error), status = NetWorkStatus.Failure))
        viewModel.isLoading.value = false
    }
}
