/*
 * Handles the reply to the Alipay prepay POST sent through Retrofit and, when the server returns a
 * usable order, starts the Alipay payment through PayManager. Every outcome (transport failure,
 * HTTP error, empty body, decoded body sorted by its code, or an exception while reading it) is
 * turned into a NetWorkResponse<PrePayAliResData> and run through the same sequence. First the
 * call's tag is dropped from RetrofitUtil.pendingCalls and PendingPaymentRecovery is checked to
 * still belong to expectedOwner. Then the callback either shows a message and clears
 * viewModel.paying, marks VIP for a "free success" result, or stores the order id, unlocks order
 * checking, re-checks order ownership and calls PayManager.pay. The PayViewModel is the shared
 * state: paying, vip, orderId and the order-check lock are all written here.
 */
package com.tortetra.biz.user.vip.pay

import android.app.Activity
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.drarevik.payment.PayManager
import com.drarevik.payment.model.PayType
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.projectbase.model.PayStatus
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 支付宝支付 POST 请求回调
 */
class PayAlipayPostCallback(
    private val tag: String,
    private val resetProvider: Boolean,
    private val keepRawData: Boolean,
    private val expectedOwner: String,
    private val viewModel: PayViewModel,
    private val activity: Activity
) : Callback<ResponseBody> {

    /**
     * Runs when the request never produced an HTTP response. A synthetic failure response is built
     * and passed through the same owner, result and payment steps that onResponse uses.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The call's entry is removed from the shared pending-call map by its tag before anything
        // else, whatever the outcome. When the map is null, the safe call skips the removal.
        RetrofitUtil.pendingCalls?.remove(tag)
        // A network failure is reported as code -1000 with the R.string.a message and Failure
        // status, the same shape onResponse uses for a 2xx reply with no body.
        val netWorkResponse = NetWorkResponse<PrePayAliResData>(
            code = "-1000",
            msg = getString2(R.string.a),
            status = NetWorkStatus.Failure
        )

        // If PendingPaymentRecovery's current owner is no longer expectedOwner, the callback stops
        // after clearing paying. No message is shown and no other view-model field changes.
        if (PendingPaymentRecovery.owner() != expectedOwner) {
            viewModel.paying.value = false
            return
        }

        // The payment path needs a response that counts as a success and carries data. Otherwise
        // the else branch shows the server or fallback text and clears paying.
        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
            // A result that isNullOrBlankText accepts stops here, before any order id is stored or
            // the order-check lock is touched.
            if (netWorkResponse.data!!.result.isNullOrBlankText()) {
                viewModel.paying.value = false
                showShortAppText(getString2(Res.R.string.Xf))
                return
            }
            // The result is trimmed and lower-cased before comparing, so " Free Success " also
            // matches. In that case no Alipay call is made: vip is set and the user provider's pay
            // status becomes SUCCESS.
            if (netWorkResponse.data!!.result!!.trim().lowercase() == "free success") {
                viewModel.vip.value = true
                Interfaces.userProvider.setPayStatus(PayStatus.SUCCESS)
                return
            }
            // The order id is stored before the ownership re-check because that check is given the
            // view model's stored value. A missing id is stored as an empty string.
            viewModel.orderId = netWorkResponse.data?.orderId ?: ""
            // Order checking is unlocked for the new id before the ownership re-check, so when the
            // re-check fails the lock stays released.
            viewModel.setOrderCheckLocked(false)
            // ★ 响应回来时再次检查
            if (!PendingPaymentRecovery.isOrderOwnedBy(viewModel.orderId, expectedOwner)) {
                viewModel.paying.value = false
                showShortAppText(getString2(Res.R.string.Xf))
                return
            }
            val resultString = netWorkResponse.data?.result ?: ""

            // The prepay result string is handed to PayManager as the Alipay parameter together
            // with the activity. On a false return, paying is cleared and the Yf string is shown;
            // on true, paying stays set.
            if (!PayManager.pay(
                    PayType.ALIPAY,
                    activity,
                    aliPayParam = resultString
                )
            ) {
                viewModel.paying.value = false
                showShortAppText(getString2(Res.R.string.Yf))
            }
        } else {
            // An empty msg falls back to the Xf string. For the -1000 response built above, msg
            // holds the R.string.a text, so that text is shown unless it is empty.
            showShortAppText(netWorkResponse.msg.ifEmpty { getString2(Res.R.string.Xf) })
            viewModel.paying.value = false
        }
    }

    /**
     * Sorts a completed exchange into four outcomes: a non-2xx status, a 2xx reply with no body, a
     * decoded body dispatched on its code, and a body whose reading or handling threw. Each
     * outcome builds its own NetWorkResponse and ends in the same owner, result and payment steps
     * as onFailure.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // The entry is removed as in onFailure, so a reply of any status counts as finished for
        // the pending-call map.
        RetrofitUtil.pendingCalls?.remove(tag)
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx reply with no body is handled like a transport failure, with the same -1000
            // code and R.string.a message.
            if (body == null) {
                val netWorkResponse = NetWorkResponse<PrePayAliResData>(
                    code = "-1000",
                    msg = getString2(R.string.a),
                    status = NetWorkStatus.Failure
                )

                // The owner check comes before the response is inspected, so a change of owner
                // ends this path with only paying cleared.
                if (PendingPaymentRecovery.owner() != expectedOwner) {
                    viewModel.paying.value = false
                    return
                }

                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                    if (netWorkResponse.data!!.result.isNullOrBlankText()) {
                        viewModel.paying.value = false
                        showShortAppText(getString2(Res.R.string.Xf))
                        return
                    }
                    if (netWorkResponse.data!!.result!!.trim().lowercase() == "free success") {
                        viewModel.vip.value = true
                        Interfaces.userProvider.setPayStatus(PayStatus.SUCCESS)
                        return
                    }
                    viewModel.orderId = netWorkResponse.data?.orderId ?: ""
                    viewModel.setOrderCheckLocked(false)
                    // ★ 响应回来时再次检查
                    if (!PendingPaymentRecovery.isOrderOwnedBy(viewModel.orderId, expectedOwner)) {
                        viewModel.paying.value = false
                        showShortAppText(getString2(Res.R.string.Xf))
                        return
                    }
                    val resultString = netWorkResponse.data?.result ?: ""

                    if (!PayManager.pay(
                            PayType.ALIPAY,
                            activity,
                            aliPayParam = resultString
                        )
                    ) {
                        viewModel.paying.value = false
                        showShortAppText(getString2(Res.R.string.Yf))
                    }
                } else {
                    showShortAppText(netWorkResponse.msg.ifEmpty { getString2(Res.R.string.Xf) })
                    viewModel.paying.value = false
                }
            } else {
                // These start empty and are filled once a body with data has been decoded. The
                // catch block then prefers them over its generic code and message.
                var jsonErrorCode = ""
                var jsonErrorMsg = ""
                try {
                    // OkHttp's string() reads the whole body and closes it, so the text is kept in
                    // json and reused for the raw-data re-parse instead of being read again.
                    val json = body.string()
                    // Parsing with the raw NetWorkResponse class leaves data as Gson's generic
                    // tree of maps, lists and primitives, not a PrePayAliResData. The generic else
                    // branch converts it explicitly.
                    val netWorkResponse = Gson().fromJson(json, NetWorkResponse::class.java)
                    // The server date is recorded for every decoded body before the code is
                    // examined, so error codes also update ServerDateStore.
                    ServerDateStore.setServerDate(netWorkResponse.serverDate)
                    Logger.error("-----", "---tag:::$tag---code::::${netWorkResponse.code}")
                    // Branches are tried top to bottom and only the first match runs. For example,
                    // code 103 or 105 under the sign-in tag matches neither of the first three
                    // branches and falls to the generic else handling.
                    when {
                        // Code 1001 optionally resets the user provider, then reports a failure
                        // carrying the server's code, message and date but no data.
                        netWorkResponse.code == "1001" -> {
                            // The reset happens before the owner check, so it runs even when the
                            // pending payment now belongs to another owner.
                            if (resetProvider) {
                                Interfaces.userProvider.resetState()
                            }

                            // msg is copied with an empty-string fallback, and the message branch
                            // below turns an empty msg into the Xf string.
                            val post =
                                NetWorkResponse<PrePayAliResData>(
                                    code = netWorkResponse.code,
                                    msg = netWorkResponse.msg ?: "",
                                    data = null,
                                    serverDate = netWorkResponse.serverDate,
                                    status = NetWorkStatus.Failure
                                )

                            // As elsewhere, a changed owner ends the flow with paying cleared and
                            // no message shown.
                            if (PendingPaymentRecovery.owner() != expectedOwner) {
                                viewModel.paying.value = false
                                return
                            }

                            if (post.isSuccess && post.data != null) {
                                if (post.data!!.result.isNullOrBlankText()) {
                                    viewModel.paying.value = false
                                    showShortAppText(getString2(Res.R.string.Xf))
                                    return
                                }
                                if (post.data!!.result!!.trim().lowercase() == "free success") {
                                    viewModel.vip.value = true
                                    Interfaces.userProvider.setPayStatus(PayStatus.SUCCESS)
                                    return
                                }
                                viewModel.orderId = post.data?.orderId ?: ""
                                viewModel.setOrderCheckLocked(false)
                                // ★ 响应回来时再次检查
                                if (!PendingPaymentRecovery.isOrderOwnedBy(viewModel.orderId, expectedOwner)) {
                                    viewModel.paying.value = false
                                    showShortAppText(getString2(Res.R.string.Xf))
                                    return
                                }
                                val resultString = post.data?.result ?: ""

                                if (!PayManager.pay(
                                        PayType.ALIPAY,
                                        activity,
                                        aliPayParam = resultString
                                    )
                                ) {
                                    viewModel.paying.value = false
                                    showShortAppText(getString2(Res.R.string.Yf))
                                }
                            } else {
                                showShortAppText(post.msg.ifEmpty { getString2(Res.R.string.Xf) })
                                viewModel.paying.value = false
                            }
                        }

                        (netWorkResponse.code == "103" || netWorkResponse.code == "105") && tag != "api/app/v1/user/signIn" -> {
                            // Codes 103 and 105 outside the sign-in tag build the same data-less
                            // failure response as 1001, but here the provider reset comes after
                            // the handling instead of before it.
                            val post =
                                NetWorkResponse<PrePayAliResData>(
                                    code = netWorkResponse.code,
                                    msg = netWorkResponse.msg ?: "",
                                    data = null,
                                    serverDate = netWorkResponse.serverDate,
                                    status = NetWorkStatus.Failure
                                )

                            // An if/else chain replaces the early returns used in the other
                            // branches, so the resetState step after it is reached on every path,
                            // including the owner mismatch.
                            if (PendingPaymentRecovery.owner() != expectedOwner) {
                                viewModel.paying.value = false
                            } else if (post.isSuccess && post.data != null) {
                                // The case-by-case outcomes match the other branches: blank
                                // result, then free success, then order id, unlock, ownership
                                // re-check and PayManager.pay.
                                if (post.data!!.result.isNullOrBlankText()) {
                                    viewModel.paying.value = false
                                    showShortAppText(getString2(Res.R.string.Xf))
                                } else if (post.data!!.result!!.trim().lowercase() == "free success") {
                                    viewModel.vip.value = true
                                    Interfaces.userProvider.setPayStatus(PayStatus.SUCCESS)
                                } else {
                                    viewModel.orderId = post.data?.orderId ?: ""
                                    viewModel.setOrderCheckLocked(false)
                                    // ★ 响应回来时再次检查
                                    if (!PendingPaymentRecovery.isOrderOwnedBy(viewModel.orderId, expectedOwner)) {
                                        viewModel.paying.value = false
                                        showShortAppText(getString2(Res.R.string.Xf))
                                    } else {
                                        val resultString = post.data?.result ?: ""

                                        if (!PayManager.pay(
                                                PayType.ALIPAY,
                                                activity,
                                                aliPayParam = resultString
                                            )
                                        ) {
                                            viewModel.paying.value = false
                                            showShortAppText(getString2(Res.R.string.Yf))
                                        }
                                    }
                                }
                            } else {
                                showShortAppText(post.msg.ifEmpty { getString2(Res.R.string.Xf) })
                                viewModel.paying.value = false
                            }

                            // Runs last, after paying has been cleared or a message shown, and
                            // only when resetProvider is true.
                            if (resetProvider) {
                                Interfaces.userProvider.resetState()
                            }
                        }

                        // Code 2007 clears the user provider's guide status first, whether or not
                        // the owner still matches, then reports a data-less failure with the code
                        // fixed to 2007.
                        netWorkResponse.code == "2007" -> {
                            Interfaces.userProvider.clearGuideStatus()

                            val post =
                                NetWorkResponse<PrePayAliResData>(
                                    code = "2007",
                                    msg = netWorkResponse.msg ?: "",
                                    data = null,
                                    serverDate = netWorkResponse.serverDate,
                                    status = NetWorkStatus.Failure
                                )

                            if (PendingPaymentRecovery.owner() != expectedOwner) {
                                viewModel.paying.value = false
                                return
                            }

                            if (post.isSuccess && post.data != null) {
                                if (post.data!!.result.isNullOrBlankText()) {
                                    viewModel.paying.value = false
                                    showShortAppText(getString2(Res.R.string.Xf))
                                    return
                                }
                                if (post.data!!.result!!.trim().lowercase() == "free success") {
                                    viewModel.vip.value = true
                                    Interfaces.userProvider.setPayStatus(PayStatus.SUCCESS)
                                    return
                                }
                                viewModel.orderId = post.data?.orderId ?: ""
                                viewModel.setOrderCheckLocked(false)
                                // ★ 响应回来时再次检查
                                if (!PendingPaymentRecovery.isOrderOwnedBy(viewModel.orderId, expectedOwner)) {
                                    viewModel.paying.value = false
                                    showShortAppText(getString2(Res.R.string.Xf))
                                    return
                                }
                                val resultString = post.data?.result ?: ""

                                if (!PayManager.pay(
                                        PayType.ALIPAY,
                                        activity,
                                        aliPayParam = resultString
                                    )
                                ) {
                                    viewModel.paying.value = false
                                    showShortAppText(getString2(Res.R.string.Yf))
                                }
                            } else {
                                showShortAppText(post.msg.ifEmpty { getString2(Res.R.string.Xf) })
                                viewModel.paying.value = false
                            }
                        }

                        else -> {
                            // For any other code, a badge-type extra payload refreshes the
                            // provider's medal list before the payment result is handled.
                            if (netWorkResponse.extra != null && netWorkResponse.extra!!.type == "badge") {
                                // A value that is not a list makes this cast throw, and the catch
                                // block then handles the reply as a parse failure.
                                val medals = netWorkResponse.extra!!.data as List<MedalBean>?
                                if (!medals.isNullOrEmpty()) {
                                    // Only a non-empty list replaces the medals, and clearKids
                                    // runs after the refill. A null or empty list leaves both the
                                    // medals and the kids state untouched.
                                    Interfaces.userProvider.medals.clear()
                                    Interfaces.userProvider.medals.addAll(netWorkResponse.extra!!.data as List<MedalBean>)
                                    Interfaces.userProvider.clearKids()
                                }
                            }

                            // A present data field takes the typed-data path. An absent one goes
                            // to the data-less branch at the end of this else.
                            if (netWorkResponse.data != null) {
                                // The server's message and code are captured before the
                                // conversion, so a conversion failure still reports them from the
                                // catch block instead of -1001 and the R.string.a text.
                                jsonErrorMsg = netWorkResponse.msg
                                jsonErrorCode = netWorkResponse.code
                                // The generic tree from the first parse is written back to JSON
                                // and read again with this type token to get a PrePayAliResData.
                                // The !! makes a null result throw into the catch block.
                                val dataType: Type = object : TypeToken<PrePayAliResData>() {}.type
                                val postData =
                                    Gson().fromJson<PrePayAliResData>(Gson().toJson(netWorkResponse.data), dataType)!!

                                // With keepRawData, the body's data field is also kept as text in
                                // rawData, alongside the typed data.
                                if (keepRawData) {
                                    val jsonElement = JsonParser.parseString(json)
                                    val dataElement = jsonElement.asJsonObject["data"]
                                    // Objects and arrays are re-serialised as JSON text and
                                    // primitives give their string form. For example, data
                                    // {"orderId":"7"} gives {"orderId":"7"} and data 42 gives
                                    // "42".
                                    val newData = when {
                                        dataElement.isJsonObject -> {
                                            Gson().toJson(dataElement.asJsonObject)
                                        }

                                        dataElement.isJsonArray -> {
                                            Gson().toJson(dataElement.asJsonArray)
                                        }

                                        dataElement.isJsonPrimitive -> {
                                            dataElement.asString
                                        }

                                        // A JSON null data value becomes an empty rawData string,
                                        // the same as the final fallback.
                                        dataElement.isJsonNull -> {
                                            ""
                                        }

                                        else -> {
                                            ""
                                        }
                                    }

                                    // The code falls back to -1000 when the server sent none.
                                    // Status is Success here, unlike the code-specific branches
                                    // above.
                                    val post =
                                        NetWorkResponse(
                                            code = netWorkResponse.code ?: "-1000",
                                            msg = netWorkResponse.msg ?: "",
                                            data = postData,
                                            serverDate = netWorkResponse.serverDate,
                                            status = NetWorkStatus.Success,
                                            rawData = newData
                                        )

                                    // Ownership is checked again after the parse, so a payment
                                    // that changed owner during the request is dropped with only
                                    // paying cleared.
                                    if (PendingPaymentRecovery.owner() != expectedOwner) {
                                        viewModel.paying.value = false
                                        return
                                    }

                                    if (post.isSuccess && post.data != null) {
                                        if (post.data!!.result.isNullOrBlankText()) {
                                            viewModel.paying.value = false
                                            showShortAppText(getString2(Res.R.string.Xf))
                                            return
                                        }
                                        // Lower-casing means a result of "FREE SUCCESS" takes this
                                        // path too, returning without touching orderId or the
                                        // order-check lock.
                                        if (post.data!!.result!!.trim().lowercase() == "free success") {
                                            viewModel.vip.value = true
                                            Interfaces.userProvider.setPayStatus(PayStatus.SUCCESS)
                                            return
                                        }
                                        // Stored before the re-check below, which reads
                                        // viewModel.orderId. An absent orderId in the typed data
                                        // is stored as "".
                                        viewModel.orderId = post.data?.orderId ?: ""
                                        viewModel.setOrderCheckLocked(false)
                                        // ★ 响应回来时再次检查
                                        if (!PendingPaymentRecovery.isOrderOwnedBy(viewModel.orderId, expectedOwner)) {
                                            viewModel.paying.value = false
                                            showShortAppText(getString2(Res.R.string.Xf))
                                            return
                                        }
                                        val resultString = post.data?.result ?: ""

                                        if (!PayManager.pay(
                                                PayType.ALIPAY,
                                                activity,
                                                aliPayParam = resultString
                                            )
                                        ) {
                                            viewModel.paying.value = false
                                            showShortAppText(getString2(Res.R.string.Yf))
                                        }
                                    } else {
                                        showShortAppText(post.msg.ifEmpty { getString2(Res.R.string.Xf) })
                                        viewModel.paying.value = false
                                    }
                                } else {
                                    // Without keepRawData the response is built the same way
                                    // except that rawData is left at its default.
                                    val post =
                                        NetWorkResponse(
                                            code = netWorkResponse.code ?: "-1000",
                                            msg = netWorkResponse.msg ?: "",
                                            data = postData,
                                            serverDate = netWorkResponse.serverDate,
                                            status = NetWorkStatus.Success
                                        )

                                    // The owner check sits after the response is built, so the
                                    // medal refresh and server date update above have already
                                    // happened even when the owner changed.
                                    if (PendingPaymentRecovery.owner() != expectedOwner) {
                                        viewModel.paying.value = false
                                        return
                                    }

                                    if (post.isSuccess && post.data != null) {
                                        if (post.data!!.result.isNullOrBlankText()) {
                                            viewModel.paying.value = false
                                            showShortAppText(getString2(Res.R.string.Xf))
                                            return
                                        }
                                        if (post.data!!.result!!.trim().lowercase() == "free success") {
                                            viewModel.vip.value = true
                                            Interfaces.userProvider.setPayStatus(PayStatus.SUCCESS)
                                            return
                                        }
                                        viewModel.orderId = post.data?.orderId ?: ""
                                        viewModel.setOrderCheckLocked(false)
                                        // ★ 响应回来时再次检查
                                        if (!PendingPaymentRecovery.isOrderOwnedBy(viewModel.orderId, expectedOwner)) {
                                            viewModel.paying.value = false
                                            showShortAppText(getString2(Res.R.string.Xf))
                                            return
                                        }
                                        val resultString = post.data?.result ?: ""

                                        // Only this call starts the payment; all earlier exits in
                                        // this block clear paying, except the free-success one.
                                        if (!PayManager.pay(
                                                PayType.ALIPAY,
                                                activity,
                                                aliPayParam = resultString
                                            )
                                        ) {
                                            viewModel.paying.value = false
                                            showShortAppText(getString2(Res.R.string.Yf))
                                        }
                                    } else {
                                        showShortAppText(post.msg.ifEmpty { getString2(Res.R.string.Xf) })
                                        viewModel.paying.value = false
                                    }
                                }
                            } else {
                                // Other codes without a data field still get Success status,
                                // carrying the server's code, message and date with null data.
                                val post =
                                    NetWorkResponse<PrePayAliResData>(
                                        code = netWorkResponse.code ?: "-1000",
                                        msg = netWorkResponse.msg ?: "",
                                        data = null,
                                        serverDate = netWorkResponse.serverDate,
                                        status = NetWorkStatus.Success
                                    )

                                // The same owner guard applies to data-less replies, ending with
                                // paying cleared and no text shown.
                                if (PendingPaymentRecovery.owner() != expectedOwner) {
                                    viewModel.paying.value = false
                                    return
                                }

                                if (post.isSuccess && post.data != null) {
                                    if (post.data!!.result.isNullOrBlankText()) {
                                        viewModel.paying.value = false
                                        showShortAppText(getString2(Res.R.string.Xf))
                                        return
                                    }
                                    if (post.data!!.result!!.trim().lowercase() == "free success") {
                                        viewModel.vip.value = true
                                        Interfaces.userProvider.setPayStatus(PayStatus.SUCCESS)
                                        return
                                    }
                                    viewModel.orderId = post.data?.orderId ?: ""
                                    viewModel.setOrderCheckLocked(false)
                                    // ★ 响应回来时再次检查
                                    if (!PendingPaymentRecovery.isOrderOwnedBy(viewModel.orderId, expectedOwner)) {
                                        viewModel.paying.value = false
                                        showShortAppText(getString2(Res.R.string.Xf))
                                        return
                                    }
                                    val resultString = post.data?.result ?: ""

                                    if (!PayManager.pay(
                                            PayType.ALIPAY,
                                            activity,
                                            aliPayParam = resultString
                                        )
                                    ) {
                                        viewModel.paying.value = false
                                        showShortAppText(getString2(Res.R.string.Yf))
                                    }
                                } else {
                                    showShortAppText(post.msg.ifEmpty { getString2(Res.R.string.Xf) })
                                    viewModel.paying.value = false
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception inside the try lands here: reading the body, parsing, the
                    // medal cast, the data conversion, or the payment handling itself. The
                    // exception message is logged, with an empty string when it has none.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // If the failure came before a data-bearing reply was decoded, for example
                    // when Gson cannot parse the body, the code is -1001 and msg is the R.string.a
                    // text. After the capture, the server's own code and message are kept instead.
                    val post =
                        NetWorkResponse<PrePayAliResData>(
                            code = jsonErrorCode.ifEmpty { "-1001" },
                            msg = jsonErrorMsg.ifEmpty { getString2(R.string.a) },
                            status = NetWorkStatus.Failure
                        )

                    // Parse failures are also subject to the owner check, which clears paying
                    // without a message when the owner changed.
                    if (PendingPaymentRecovery.owner() != expectedOwner) {
                        viewModel.paying.value = false
                        return
                    }

                    if (post.isSuccess && post.data != null) {
                        if (post.data!!.result.isNullOrBlankText()) {
                            viewModel.paying.value = false
                            showShortAppText(getString2(Res.R.string.Xf))
                            return
                        }
                        if (post.data!!.result!!.trim().lowercase() == "free success") {
                            viewModel.vip.value = true
                            Interfaces.userProvider.setPayStatus(PayStatus.SUCCESS)
                            return
                        }
                        viewModel.orderId = post.data?.orderId ?: ""
                        viewModel.setOrderCheckLocked(false)
                        // ★ 响应回来时再次检查
                        if (!PendingPaymentRecovery.isOrderOwnedBy(viewModel.orderId, expectedOwner)) {
                            viewModel.paying.value = false
                            showShortAppText(getString2(Res.R.string.Xf))
                            return
                        }
                        val resultString = post.data?.result ?: ""

                        if (!PayManager.pay(
                                PayType.ALIPAY,
                                activity,
                                aliPayParam = resultString
                            )
                        ) {
                            viewModel.paying.value = false
                            showShortAppText(getString2(Res.R.string.Yf))
                        }
                    } else {
                        // The user sees the captured server message when there is one, otherwise
                        // the R.string.a text, or the Xf string if that is empty.
                        showShortAppText(post.msg.ifEmpty { getString2(Res.R.string.Xf) })
                        viewModel.paying.value = false
                    }
                }
            }
        } else {
            // For a non-2xx HTTP status, the numeric status becomes the code (for example 502
            // gives "502") and the HTTP reason phrase becomes the message. The body is not read.
            val post = NetWorkResponse<PrePayAliResData>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )

            // As in every outcome, a different owner ends handling here with paying cleared and no
            // message.
            if (PendingPaymentRecovery.owner() != expectedOwner) {
                viewModel.paying.value = false
                return
            }

            if (post.isSuccess && post.data != null) {
                if (post.data!!.result.isNullOrBlankText()) {
                    viewModel.paying.value = false
                    showShortAppText(getString2(Res.R.string.Xf))
                    return
                }
                if (post.data!!.result!!.trim().lowercase() == "free success") {
                    viewModel.vip.value = true
                    Interfaces.userProvider.setPayStatus(PayStatus.SUCCESS)
                    return
                }
                // Stored so that the ownership re-check and any later order checking both see the
                // same id.
                viewModel.orderId = post.data?.orderId ?: ""
                viewModel.setOrderCheckLocked(false)
                // ★ 响应回来时再次检查
                if (!PendingPaymentRecovery.isOrderOwnedBy(viewModel.orderId, expectedOwner)) {
                    viewModel.paying.value = false
                    showShortAppText(getString2(Res.R.string.Xf))
                    return
                }
                val resultString = post.data?.result ?: ""

                // The activity given to the constructor is the one PayManager starts the Alipay
                // flow from.
                if (!PayManager.pay(
                        PayType.ALIPAY,
                        activity,
                        aliPayParam = resultString
                    )
                ) {
                    viewModel.paying.value = false
                    showShortAppText(getString2(Res.R.string.Yf))
                }
            } else {
                // An empty reason phrase, which OkHttp gives for HTTP/2 replies, falls back to the
                // Xf string.
                showShortAppText(post.msg.ifEmpty { getString2(Res.R.string.Xf) })
                viewModel.paying.value = false
            }
        }
    }
}
