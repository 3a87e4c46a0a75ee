/*
 * Loads a kid's VIP record list from the server and exposes it as Compose state for a detail
 * screen. Construction starts the first load, and loadRecordList can be called again to retry
 * while no request is in flight. The request is posted through the shared Retrofit service and
 * registered in RetrofitUtil's call map under its endpoint path. The callback parses the response
 * envelope and runs account side effects for certain codes. Each outcome is wrapped in a
 * NetWorkResponse that either refills records or raises error, after which loading is reset.
 */
package com.tortetra.biz.user.vip.detail

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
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
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * kidId is the raw constructor argument. The property below shadows it with the resolved value.
 */
class ProDetailViewModel(kidId: String) : ViewModel() {
    /**
     * A blank argument, such as "" or "  ", falls back to the value of the user provider's
     * currentKidId at construction time. Later changes to the current kid are not picked up.
     */
    private val kidId = kidId.ifBlank { Interfaces.userProvider.currentKidId().value }
    /**
     * The loading flag works as a re-entry guard for loadRecordList. It is also the UI's busy
     * indicator.
     */
    val loading = mutableStateOf(false)
    /**
     * error is cleared at the start of each load. It is set when an outcome does not yield a
     * successful response with data.
     */
    val error = mutableStateOf(false)
    /**
     * records is a snapshot state list, so observing composables recompose when it is cleared and
     * refilled. A new result replaces the previous list rather than appending to it.
     */
    val records = mutableStateListOf<ProDetailRecordItem>()

    /**
     * The first load starts as soon as the view model is created, so callers need not trigger it.
     */
    init { loadRecordList() }

    fun loadRecordList() {
        // This returns without doing anything while a request is pending, so repeated taps cannot
        // start a second call.
        if (loading.value) return
        loading.value = true
        error.value = false
        // The endpoint path is both the request target and the key of this call in the shared call
        // map.
        val tag = "api/app/v1/vip/record/list"
        // clearUser being true means the 1001 and 103/105 branches sign the user out through the
        // user provider.
        val clearUser = true

        // rawData is false, so the success branch below takes the path without the raw data
        // string.
        val rawData = false
        // The body carries only the resolved kid id.
        val map = mapOf("kidId" to kidId)
        val call = RetrofitUtil.apiService().post(tag, map)
        // The call is stored under the tag so other code holding the map can reach it. It is
        // removed again in both callbacks.
        RetrofitUtil.callMap()[tag] = call
        // enqueue runs asynchronously. Either onFailure or onResponse finishes the load.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (RetrofitUtil.callMap() != null) RetrofitUtil.callMap()?.remove(tag)
                // A transport failure is reported as code -1000 with the localized network error
                // text. No data is attached.
                val resnet = NetWorkResponse<ProDetailRecordListData>("-1000", getString2(R.string.string_network_error), netWorkStatus = NetWorkStatus.Failure)
                // The response goes through the same isSuccess-and-data check used in every
                // branch. Without both, error is set.
                if (resnet.isSuccess && resnet.data != null) { records.clear(); records.addAll((resnet.data as? ProDetailRecordListData)?.list.orEmpty()) } else error.value = true
                loading.value = false
            }
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (RetrofitUtil.callMap() != null) RetrofitUtil.callMap()?.remove(tag)
                if (!response.isSuccessful) {
                    // Non-2xx HTTP responses are reported with the HTTP status code as text, for
                    // example "500", and the status message.
                    val resnet = NetWorkResponse<ProDetailRecordListData>(response.code().toString(), response.message() ?: "", netWorkStatus = NetWorkStatus.Failure)
                    if (resnet.isSuccess && resnet.data != null) { records.clear(); records.addAll((resnet.data as? ProDetailRecordListData)?.list.orEmpty()) } else error.value = true
                    loading.value = false
                    return
                }
                // The body can be null even after a successful HTTP response. That case is
                // reported like a network failure with code -1000.
                val body = response.body()
                if (body == null) {
                    val resnet = NetWorkResponse<ProDetailRecordListData>("-1000", getString2(R.string.string_network_error), netWorkStatus = NetWorkStatus.Failure)
                    if (resnet.isSuccess && resnet.data != null) { records.clear(); records.addAll((resnet.data as? ProDetailRecordListData)?.list.orEmpty()) } else error.value = true
                    loading.value = false
                    return
                }
                // msg and code stay empty until the server's data is being decoded. This lets the
                // catch block report the server's own code when decoding fails.
                var msg = ""
                var code = ""
                try {
                    // The body stream is read once here, and all later parsing works on this
                    // string.
                    val string = body.string()
            val gson = Gson()

            // The first parse uses the raw NetWorkResponse class. It only reads code, msg,
            // serverDate, extra and an untyped data value.
            val tmpResponse = gson.fromJson(string, NetWorkResponse::class.java)
            // The server date is stored before the code is examined, so it is updated even for
            // error codes.
            ServerDateStore.setServerDate(tmpResponse.serverDate)
            Logger.error("-----" , "---tag:::" + tag + "---code::::" + tmpResponse.code)


    when (tmpResponse.code) {
        "1001" -> {
            // Code 1001 signs the user out before the failure is reported.
            if (clearUser) {
                Interfaces.userProvider.clearUser()
            }
            val netWorkResponse = NetWorkResponse<ProDetailRecordListData>(tmpResponse.code ?: "",
                    tmpResponse.msg ?: "",
                    null,
                    serverDate = tmpResponse.serverDate,
                    netWorkStatus = NetWorkStatus.Failure)
            if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                records.clear()
                records.addAll((netWorkResponse.data as? ProDetailRecordListData)?.list.orEmpty())
            } else error.value = true
            loading.value = false
        }
        "103", "105" -> {
            //跳过登录接口的103/105错误码
            if (tag != "api/app/v1/user/signIn") {
                // For 103/105, the failure is reported and loading reset before the user is
                // cleared. The early return leaves the callback without reaching any later step.
                val netWorkResponse = NetWorkResponse<ProDetailRecordListData>(tmpResponse.code ?: "",
                    tmpResponse.msg ?: "",
                    null,
                    serverDate = tmpResponse.serverDate,
                    netWorkStatus = NetWorkStatus.Failure)
                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                    records.clear()
                    records.addAll((netWorkResponse.data as? ProDetailRecordListData)?.list.orEmpty())
                } else error.value = true
                loading.value = false

                if (clearUser) {
                    Interfaces.userProvider.clearUser()
                }
                return
            }
        }
        "2007" -> {
            // For code 2007, the user provider's handleCode2007 runs before the failure is
            // reported.
            Interfaces.userProvider.handleCode2007()
            val netWorkResponse = NetWorkResponse<ProDetailRecordListData>(tmpResponse.code ?: "",
                    tmpResponse.msg ?: "",
                    null,
                    serverDate = tmpResponse.serverDate,
                    netWorkStatus = NetWorkStatus.Failure)
            if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                records.clear()
                records.addAll((netWorkResponse.data as? ProDetailRecordListData)?.list.orEmpty())
            } else error.value = true
            loading.value = false
        }
        else -> {
            val netWorkResponse: NetWorkResponse<Any>?

                            //更新成就勋章
                            if (tmpResponse.extra?.type == "badge") {
                                // A badge extra with a non-empty data list replaces the provider's
                                // whole medal list and then notifies listeners. A null or empty
                                // list leaves the medals unchanged.
                                if (tmpResponse.extra?.data != null && tmpResponse.extra?.data.orEmpty().isNotEmpty()) {
                                    Interfaces.userProvider.medalList().clear()
                                    Interfaces.userProvider.medalList().addAll(tmpResponse.extra!!.data!!)
                                    Interfaces.userProvider.onMedalsUpdated()
                                }
                            }

                            if (tmpResponse.data != null) {
                                // The server's msg and code are captured first. If the typed
                                // decode below throws, the catch reports them, for example code
                                // 200 with the server text, instead of -1001.
                                msg = tmpResponse.msg ?: ""
                                code = tmpResponse.code ?: ""
                                val type = object : TypeToken<ProDetailRecordListData>() {}.type//数据结构
                                // The untyped data is re-serialized and parsed with a type token
                                // to get the typed record list. If the result is null, the !!
                                // throws and the catch path handles it.
                                val data: ProDetailRecordListData = gson.fromJson<ProDetailRecordListData>(gson.toJson(tmpResponse.data), type)!!
                                
                                if (rawData) {
                            
                                        //原始数据
                                        //获取原始的data
                                        val jsonString = JsonParser.parseString(string).asJsonObject.get("data")
                            
                                        //判断data的类型即可
                                        val finalString: String = when {
                                            jsonString.isJsonObject -> {
                                                //Jsonobject
                                                val jsonObject = jsonString.asJsonObject
                                                Gson().toJson(jsonObject)
                                            }

                                            jsonString.isJsonArray -> {
                                                //jsonArray
                                                val jsonArray = jsonString.asJsonArray
                                                Gson().toJson(jsonArray)
                                            }
                                            jsonString.isJsonPrimitive -> {
                                                //JsonPrimitive
                                                jsonString.asString
                                            }

                                            jsonString.isJsonNull -> {
                                                //JsonNull
                                                ""
                                            }

                                            else -> {
                                                ""
                                            }
                                        }
                            
                            
                                        netWorkResponse = NetWorkResponse(tmpResponse.code ?: "-1000",
                                                tmpResponse.msg ?: "",
                                                (data),
                                                rawData = finalString,
                                                serverDate = tmpResponse.serverDate,
                                                netWorkStatus = NetWorkStatus.Success)
                                        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                            records.clear()
                                            records.addAll((netWorkResponse.data as? ProDetailRecordListData)?.list.orEmpty())
                                        } else error.value = true
                                        loading.value = false
                            
                            
                                } else {
                            
                                        // The response is marked Success with the typed data. An
                                        // empty or absent list inside it still clears records
                                        // through orEmpty.
                                        netWorkResponse = NetWorkResponse(tmpResponse.code ?: "-1000",
                                                tmpResponse.msg ?: "",
                                                (data),
                                                serverDate = tmpResponse.serverDate,
                                                netWorkStatus = NetWorkStatus.Success)
                                        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                            records.clear()
                                            records.addAll((netWorkResponse.data as? ProDetailRecordListData)?.list.orEmpty())
                                        } else error.value = true
                                        loading.value = false
                            
                            
                                }
                            } else {
                                //只给笼统
                                netWorkResponse = NetWorkResponse(tmpResponse.code ?: "-1000",
                                        tmpResponse.msg ?: "",
                                        null,
                                        serverDate = tmpResponse.serverDate,
                                        netWorkStatus = NetWorkStatus.Success)
                                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                    records.clear()
                                    records.addAll((netWorkResponse.data as? ProDetailRecordListData)?.list.orEmpty())
                                } else if (netWorkResponse.isSuccess) records.clear() else error.value = true
                                loading.value = false
                                }
        }
    }
                } catch (e: Exception) {
                    // This is reached by any exception in reading or parsing, such as malformed
                    // JSON.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    //兜底数据
                    val netWorkResponse = NetWorkResponse<ProDetailRecordListData>(if (code.isEmpty()) "-1001" else code,
                            if (msg.isEmpty()) getString2(R.string.string_network_error) else msg,
                            netWorkStatus = NetWorkStatus.Failure)
                    if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                        records.clear()
                        records.addAll((netWorkResponse.data as? ProDetailRecordListData)?.list.orEmpty())
                    } else error.value = true
                    loading.value = false
                }
            }
        })
    }
}
