/*
 * Handles the Retrofit reply to the pay-methods refresh and turns it into pay state on
 * PayViewModel. Each outcome builds a NetWorkResponse: a transport failure, an HTTP error, an
 * empty body, one of the special server codes, a parse exception or a normal reply. Each then runs
 * the same step: when that response is successful and has data, its PayMethodsResData sets
 * alipayAvailable, wxAvailable, extraAvailable and selectedPayType. Every branch then passes the
 * mutable Ref holders doneFlag and doneCount to PayViewModel.notifyRefreshPartDone, with the same
 * success condition. A parsed reply also updates the stored server date and may clear the user,
 * signal an expired session or replace the medal list.
 */
package com.tortetra.biz.user.vip.pay

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.drarevik.payment.model.PayType
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlin.jvm.internal.Ref
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 支付页面刷新支付方式的请求回调。
 */
class RefreshPayMethodsCallback(
    private val tag: String,
    private val refreshUser: Boolean,
    private val extractRawData: Boolean,
    private val viewModel: PayViewModel,
    private val doneFlag: Ref.BooleanRef,
    private val doneCount: Ref.IntRef
) : Callback<ResponseBody> {
    /**
     * Retrofit calls this once an HTTP response arrives, whatever its status.
     */
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        // Removing the tag before anything else clears the pending entry on every path, including
        // ones that later throw.
        RetrofitUtil.pendingCalls?.remove(tag)
        // isSuccessful covers HTTP 200 to 299; any other status goes to the else branch at the
        // bottom, which reports the HTTP code.
        if (response.isSuccessful) {
            val body = response.body()
            // A successful status with no body is handled like a network error: code -1000, the
            // network_error string and no data.
            if (body == null) {
                val netWorkResponse =
                    NetWorkResponse<Any>(
                        code = "-1000",
                        msg = getString2(R.string.network_error),
                        status = NetWorkStatus.Failure
                    )
                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                    val payData = netWorkResponse.data as? PayMethodsResData
                    viewModel.alipayAvailable.value = payData?.alipayShow == true
                    viewModel.wxAvailable.value = payData?.wechatShow == true
                    viewModel.extraAvailable.value =
                        viewModel.alipayAvailable.value || viewModel.wxAvailable.value
                    // WXPAY wins when both are shown. For example, alipayShow true and wechatShow
                    // false gives extraAvailable true and ALIPAY, while a null payData sets all
                    // three flags false and selects null.
                    viewModel.selectedPayType.value =
                        if (viewModel.wxAvailable.value) PayType.WXPAY
                        else if (viewModel.alipayAvailable.value) PayType.ALIPAY else null
                }
                // The success argument repeats the guard above, so a part counts as succeeded only
                // when its pay state was written to the view model.
                PayViewModel.notifyRefreshPartDone(
                    doneFlag, doneCount, viewModel,
                    netWorkResponse.isSuccess && netWorkResponse.data != null
                )
                return
            }
            // 解析出数据后记下的 msg 与 code，解析异常时用于兜底
            var msg: String? = ""
            var code: String? = ""
            // Reading, parsing, conversion and the view-model writes all sit inside this try, so
            // an exception in any of them lands in the catch below.
            try {
                var netWorkResponse: NetWorkResponse<*>
                // string() consumes the body, so the text is kept in s for the second parse on the
                // extractRawData path.
                val s = body.string()
                val t = tag
                val gson = Gson()
                // Parsing into the raw NetWorkResponse class leaves data as a generic Gson tree of
                // maps and lists, which is why it is converted again with a TypeToken further
                // down.
                val responseData = gson.fromJson(s, NetWorkResponse::class.java)
                // The server date is stored before any code check, so error replies update it too.
                ServerDateStore.setServerDate(responseData.serverDate)
                Logger.error("-----", "---tag:::${t}---code::::${responseData.code}")
                // For code 1001 the user is cleared only when refreshUser is set, and a Failure
                // response carrying the server message is reported.
                if (responseData.code == "1001") {
                    if (refreshUser) {
                        Interfaces.userProvider.clearUser()
                    }
                    netWorkResponse = NetWorkResponse<Any>(
                        code = responseData.code,
                        msg = responseData.msg ?: "",
                        status = NetWorkStatus.Failure,
                        serverDate = responseData.serverDate
                    )
                    if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                        val payData = netWorkResponse.data as? PayMethodsResData
                        viewModel.alipayAvailable.value = payData?.alipayShow == true
                        viewModel.wxAvailable.value = payData?.wechatShow == true
                        viewModel.extraAvailable.value =
                            viewModel.alipayAvailable.value || viewModel.wxAvailable.value
                        viewModel.selectedPayType.value =
                            if (viewModel.wxAvailable.value) PayType.WXPAY
                            else if (viewModel.alipayAvailable.value) PayType.ALIPAY else null
                    }
                    PayViewModel.notifyRefreshPartDone(
                        doneFlag, doneCount, viewModel,
                        netWorkResponse.isSuccess && netWorkResponse.data != null
                    )
                    return
                } else if ((responseData.code == "103" || responseData.code == "105") && t != "api/app/v1/user/signIn") {
                    netWorkResponse = NetWorkResponse<Any>(
                        code = responseData.code,
                        msg = responseData.msg ?: "",
                        status = NetWorkStatus.Failure,
                        serverDate = responseData.serverDate
                    )
                    if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                        val payData = netWorkResponse.data as? PayMethodsResData
                        viewModel.alipayAvailable.value = payData?.alipayShow == true
                        viewModel.wxAvailable.value = payData?.wechatShow == true
                        viewModel.extraAvailable.value =
                            viewModel.alipayAvailable.value || viewModel.wxAvailable.value
                        viewModel.selectedPayType.value =
                            if (viewModel.wxAvailable.value) PayType.WXPAY
                            else if (viewModel.alipayAvailable.value) PayType.ALIPAY else null
                    }
                    PayViewModel.notifyRefreshPartDone(
                        doneFlag, doneCount, viewModel,
                        netWorkResponse.isSuccess && netWorkResponse.data != null
                    )
                    // Unlike the 1001 branch, here the user is cleared only after the part has
                    // been reported.
                    if (refreshUser) {
                        Interfaces.userProvider.clearUser()
                    }
                    return
                } else if (responseData.code == "2007") {
                    // Code 2007 triggers onSessionExpired before anything is reported, whatever
                    // refreshUser is.
                    Interfaces.userProvider.onSessionExpired()
                    netWorkResponse = NetWorkResponse<Any>(
                        code = "2007",
                        msg = responseData.msg ?: "",
                        status = NetWorkStatus.Failure,
                        serverDate = responseData.serverDate
                    )
                    if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                        val payData = netWorkResponse.data as? PayMethodsResData
                        viewModel.alipayAvailable.value = payData?.alipayShow == true
                        viewModel.wxAvailable.value = payData?.wechatShow == true
                        viewModel.extraAvailable.value =
                            viewModel.alipayAvailable.value || viewModel.wxAvailable.value
                        viewModel.selectedPayType.value =
                            if (viewModel.wxAvailable.value) PayType.WXPAY
                            else if (viewModel.alipayAvailable.value) PayType.ALIPAY else null
                    }
                    PayViewModel.notifyRefreshPartDone(
                        doneFlag, doneCount, viewModel,
                        netWorkResponse.isSuccess && netWorkResponse.data != null
                    )
                    return
                }
                val extra = responseData.extra
                // This runs for every code not handled above. A badge extra with a non-empty list
                // replaces medalList wholesale, while a missing or empty list leaves the current
                // medals in place.
                if (extra != null && extra.type == "badge" && !extra.data.isNullOrEmpty()) {
                    Interfaces.userProvider.medalList.clear()
                    Interfaces.userProvider.medalList.addAll(extra.data!!)
                    Interfaces.userProvider.notifyMedalChanged()
                }
                if (responseData.data != null) {
                    msg = responseData.msg
                    code = responseData.code
                    val type =
                        object : TypeToken<PayMethodsResData>() {}.type
                    // The generic data is round-tripped through JSON to get a typed
                    // PayMethodsResData; the !! turns a null result into an exception for the
                    // catch.
                    val data = gson.fromJson<PayMethodsResData>(gson.toJson(responseData.data), type)!!
                    // With extractRawData the body is parsed a second time to keep the data
                    // field's own JSON. Objects and arrays are re-serialized, a primitive becomes
                    // its string (a number 5 gives "5"), and JSON null gives an empty string.
                    val dataStr = if (extractRawData) {
                        JsonParser.parseString(s).asJsonObject.get("data").run {
                            when {
                                isJsonObject -> Gson().toJson(asJsonObject)
                                isJsonArray -> Gson().toJson(asJsonArray)
                                isJsonPrimitive -> asString
                                isJsonNull -> ""
                                else -> ""
                            }
                        }
                    } else ""
                    // The two constructions differ only in whether rawData is passed; in both, a
                    // null server code becomes -1000.
                    netWorkResponse = if (extractRawData) {
                        NetWorkResponse(
                            code = responseData.code ?: "-1000",
                            msg = responseData.msg ?: "",
                            data = data,
                            rawData = dataStr,
                            status = NetWorkStatus.Success,
                            serverDate = responseData.serverDate
                        )
                    } else {
                        NetWorkResponse(
                            code = responseData.code ?: "-1000",
                            msg = responseData.msg ?: "",
                            data = data,
                            status = NetWorkStatus.Success,
                            serverDate = responseData.serverDate
                        )
                    }
                    if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                        val payData = netWorkResponse.data as? PayMethodsResData
                        viewModel.alipayAvailable.value = payData?.alipayShow == true
                        viewModel.wxAvailable.value = payData?.wechatShow == true
                        viewModel.extraAvailable.value =
                            viewModel.alipayAvailable.value || viewModel.wxAvailable.value
                        viewModel.selectedPayType.value =
                            if (viewModel.wxAvailable.value) PayType.WXPAY
                            else if (viewModel.alipayAvailable.value) PayType.ALIPAY else null
                    }
                    PayViewModel.notifyRefreshPartDone(
                        doneFlag, doneCount, viewModel,
                        netWorkResponse.isSuccess && netWorkResponse.data != null
                    )
                    return
                } else {
                    // A reply without data keeps the server's code and message under Success
                    // status, and no data argument is passed here.
                    netWorkResponse = NetWorkResponse<Any>(
                        code = responseData.code ?: "-1000",
                        msg = responseData.msg ?: "",
                        status = NetWorkStatus.Success,
                        serverDate = responseData.serverDate
                    )
                    if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                        val payData = netWorkResponse.data as? PayMethodsResData
                        viewModel.alipayAvailable.value = payData?.alipayShow == true
                        viewModel.wxAvailable.value = payData?.wechatShow == true
                        viewModel.extraAvailable.value =
                            viewModel.alipayAvailable.value || viewModel.wxAvailable.value
                        viewModel.selectedPayType.value =
                            if (viewModel.wxAvailable.value) PayType.WXPAY
                            else if (viewModel.alipayAvailable.value) PayType.ALIPAY else null
                    }
                    PayViewModel.notifyRefreshPartDone(
                        doneFlag, doneCount, viewModel,
                        netWorkResponse.isSuccess && netWorkResponse.data != null
                    )
                    return
                }
            } catch (e: Exception) {
                Logger.error("RetrofitUtil", e.message ?: "")
                // The code and msg recorded before conversion decide the fallback. Malformed JSON
                // fails at the first fromJson before they are set, giving -1001 and network_error.
                // A reply with code 0 whose data cannot become PayMethodsResData keeps 0, and
                // keeps the server message if it is non-empty.
                val netWorkResponse = NetWorkResponse<Any>(
                    code = if (code.isNullOrEmpty()) "-1001" else code,
                    msg = if (msg.isNullOrEmpty()) getString2(R.string.network_error) else msg,
                    status = NetWorkStatus.Failure
                )
                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                    val payData = netWorkResponse.data as? PayMethodsResData
                    viewModel.alipayAvailable.value = payData?.alipayShow == true
                    viewModel.wxAvailable.value = payData?.wechatShow == true
                    viewModel.extraAvailable.value =
                        viewModel.alipayAvailable.value || viewModel.wxAvailable.value
                    viewModel.selectedPayType.value =
                        if (viewModel.wxAvailable.value) PayType.WXPAY
                        else if (viewModel.alipayAvailable.value) PayType.ALIPAY else null
                }
                PayViewModel.notifyRefreshPartDone(
                    doneFlag, doneCount, viewModel,
                    netWorkResponse.isSuccess && netWorkResponse.data != null
                )
            }
        } else {
            // The HTTP status becomes the code, so a 500 reply is reported with code "500" and the
            // status message.
            val netWorkResponse = NetWorkResponse<Any>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                val payData = netWorkResponse.data as? PayMethodsResData
                viewModel.alipayAvailable.value = payData?.alipayShow == true
                viewModel.wxAvailable.value = payData?.wechatShow == true
                viewModel.extraAvailable.value =
                    viewModel.alipayAvailable.value || viewModel.wxAvailable.value
                viewModel.selectedPayType.value =
                    if (viewModel.wxAvailable.value) PayType.WXPAY
                    else if (viewModel.alipayAvailable.value) PayType.ALIPAY else null
            }
            PayViewModel.notifyRefreshPartDone(
                doneFlag, doneCount, viewModel,
                netWorkResponse.isSuccess && netWorkResponse.data != null
            )
        }
    }

    /**
     * Retrofit calls this when no response was produced, such as on a network error. It clears the
     * pending tag and builds a Failure with code -1000 and the network_error string.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.pendingCalls?.remove(tag)
        val netWorkResponse = NetWorkResponse<Any>(
            code = "-1000",
            msg = getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
            val payData = netWorkResponse.data as? PayMethodsResData
            viewModel.alipayAvailable.value = payData?.alipayShow == true
            viewModel.wxAvailable.value = payData?.wechatShow == true
            viewModel.extraAvailable.value =
                viewModel.alipayAvailable.value || viewModel.wxAvailable.value
            viewModel.selectedPayType.value =
                if (viewModel.wxAvailable.value) PayType.WXPAY
                else if (viewModel.alipayAvailable.value) PayType.ALIPAY else null
        }
        // This path is reported like every other one, so the refresh part is still accounted for
        // when the request never got a response.
        PayViewModel.notifyRefreshPartDone(
            doneFlag, doneCount, viewModel,
            netWorkResponse.isSuccess && netWorkResponse.data != null
        )
    }
}
