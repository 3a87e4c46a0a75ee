/*
 * Receives the reply to a WeChat prepay request and, whatever the outcome, reduces it to one
 * NetWorkResponse<PrePayWxResData> that a shared dispatch then acts on. Outcomes split into
 * transport failure, HTTP error, empty body, parsed body with a special server code, parsed body
 * carrying data, and any exception thrown while parsing. Each path first drops its entry from
 * RetrofitUtil's call map. The dispatch then either flags VIP on a free result, or stores the
 * order id and starts WeChat pay through PayManager. Otherwise it clears viewModel.paying and
 * shows a short message. Along the way the code writes shared state: the server date, user
 * provider medals, payStatus and reset flags, and the view model's orderId, vip and paying.
 */
package com.tortetra.biz.user.vip.pay

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.drarevik.payment.PayManager
import com.drarevik.payment.model.PayType
import com.drarevik.payment.model.WxPayParams
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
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
 * Retrofit callback for a WeChat prepay request. path is the key removed from RetrofitUtil's call
 * map and is also compared with the sign-in path. resetUser controls whether the re-login codes
 * reset user state. parseData decides whether the raw data text is kept as otherData. ownerKey
 * must still match PendingPaymentRecovery.owner() for any result to reach viewModel.
 */
class PayWxCallback(
    private val path: String,
    private val resetUser: Boolean,
    private val parseData: Boolean,
    private val ownerKey: String,
    private val viewModel: PayViewModel
) :
    Callback<ResponseBody> {
    /**
     * Called by Retrofit when no HTTP reply arrived. The failure is wrapped with code "-1000" and
     * the network_error text, so the UI sees the same code and message as an empty 2xx body.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // getCallMap() may return null, in which case nothing is removed. The removal runs before
        // any guard, so even a response that is dropped for a stale owner still clears its entry.
        RetrofitUtil.getCallMap()?.remove(path)
        // No data argument is passed, so whether the success branch below can run depends on
        // NetWorkResponse's own isSuccess() and its default for data, given a Failure status.
        val networkResponse =
            NetWorkResponse<PrePayWxResData>(
                code = "-1000",
                msg = getString2(R.string.network_error),
                status = NetWorkStatus.Failure
            )

        // A result is acted on only while this callback's ownerKey is still
        // PendingPaymentRecovery.owner(). If another owner has taken over, the response is
        // dropped and only the paying flag is cleared. The same guard and the same branch layout
        // repeat in every outcome below, so a change to one copy has to be made in all of them.
        if (PendingPaymentRecovery.owner() == ownerKey) {
            // The prepay branch needs both a success verdict and non-null data. Anything else
            // falls to the message branch, which shows msg and clears paying.
            if (networkResponse.isSuccess() && networkResponse.data != null) {
                // data was checked non-null on the line above in the same call, which is what the
                // !! relies on.
                val data = networkResponse.data!!
                // With no free-result text and no prepay result there is nothing to act on. paying
                // is cleared and the generic error is shown instead of starting pay with all-empty
                // parameters.
                if (isNullOrBlankText(data.wxFreeResult) && data.result == null) {
                    viewModel.paying.value = false
                    showShortAppText(getString2(Res.R.string.defaultError))
                } else {
                    // Matching trims and lowercases first, so " Free Success " matches, while
                    // "free  success" with two spaces does not and goes on to the pay path.
                    if (data.wxFreeResult?.trim()?.lowercase() == "free success") {
                        // On a free result, paying is not cleared here and PayManager is never
                        // called. Only vip and the provider's payStatus change.
                        viewModel.vip.value = true
                        Interfaces.getUserProvider().payStatus = PayStatus.SUCCESS
                    } else {
                        // orderId is written before the ownership check and becomes "" when the
                        // server sent none. isOrderOwnedBy is then asked about an empty id.
                        viewModel.orderId = data.orderId ?: ""
                        // The order check is unlocked before pay is attempted, and it stays
                        // unlocked even if the ownership check below fails.
                        viewModel.setOrderCheckLocked(false)
                        // This is a second guard on top of owner(): the specific order must also
                        // belong to ownerKey, or pay is not started.
                        if (PendingPaymentRecovery.isOrderOwnedBy(viewModel.orderId, ownerKey)) {
                            // PayManager.pay returns whether the WeChat pay launch started. Only a
                            // false result clears paying here. On true, paying stays true for
                            // later handling. Every field falls back to "", so a null result
                            // yields seven empty strings.
                            if (!PayManager.pay(
                                    PayType.WXPAY, wxPayParam = WxPayParams(
                                        appId = data.result?.appId ?: "",
                                        partnerId = data.result?.partnerId ?: "",
                                        prepayId = data.result?.prepayId ?: "",
                                        packageValue = data.result?.packageValue ?: "",
                                        nonceStr = data.result?.nonceStr ?: "",
                                        timeStamp = data.result?.timeStamp ?: "",
                                        sign = data.result?.sign ?: "",
                                    )
                                )
                            ) {
                                // Launch failure gets its own message, payStartFailed, distinct
                                // from the defaultError used for missing data or foreign orders.
                                viewModel.paying.value = false
                                showShortAppText(getString2(Res.R.string.payStartFailed))
                            }
                        } else {
                            // The order id belongs to another owner, or is empty and unowned, so
                            // nothing is launched and the user sees the generic error.
                            viewModel.paying.value = false
                            showShortAppText(getString2(Res.R.string.defaultError))
                        }
                    }
                }
            } else {
                // ifEmpty replaces only an empty message. A message of spaces is shown as it is,
                // and in onFailure msg is always the network_error text.
                showShortAppText(
                    networkResponse.msg.ifEmpty {
                        getString2(Res.R.string.defaultError)
                    })
                // paying is cleared after the toast is queued. Both steps run on every non-success
                // outcome inside the owner guard.
                viewModel.paying.value = false
            }
        } else {
            // A stale callback gives no user feedback, but still clears paying so the current
            // owner's button state is reset.
            viewModel.paying.value = false
        }
    }

    /**
     * Handles any HTTP reply. Non-2xx goes to the last branch, a null body reuses the
     * transport-failure shape, and a readable body is parsed and routed by its server code.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // This is the same early removal as in onFailure, so every outcome below, including
        // exceptions, leaves the call map without this path.
        RetrofitUtil.getCallMap()?.remove(path)
        // isSuccessful covers HTTP 200 to 299. For example, a 500 skips all parsing and is
        // reported with code "500".
        if (response.isSuccessful) {
            // body() can be null even for a 2xx reply, and that case is handled separately before
            // anything reads it.
            val json = response.body()
            if (json == null) {
                // This reuses "-1000" and network_error, making an empty 2xx body
                // indistinguishable from a transport failure for the user.
                val networkResponseNetworkError =
                    NetWorkResponse<PrePayWxResData>(
                        code = "-1000",
                        msg = getString2(R.string.network_error),
                        status = NetWorkStatus.Failure
                    )

                // The owner is read again at this point rather than captured earlier, so a
                // takeover that happened while the request was in flight drops this result.
                if (PendingPaymentRecovery.owner() == ownerKey) {
                    if (networkResponseNetworkError.isSuccess() && networkResponseNetworkError.data != null) {
                        val data = networkResponseNetworkError.data!!

                        // This is the same no-content test as in onFailure. The response built
                        // here has no data argument, so reaching it still hinges on
                        // NetWorkResponse's defaults.
                        if (isNullOrBlankText(data.wxFreeResult) && data.result == null) {
                            viewModel.paying.value = false
                            showShortAppText(getString2(Res.R.string.defaultError))
                        } else {
                            if (data.wxFreeResult?.trim()?.lowercase() == "free success") {
                                viewModel.vip.value = true
                                Interfaces.getUserProvider().payStatus = PayStatus.SUCCESS
                            } else {
                                // An order id of "" fails to match any stored order unless one was
                                // registered under the empty string.
                                viewModel.orderId = data.orderId ?: ""
                                viewModel.setOrderCheckLocked(false)
                                if (PendingPaymentRecovery.isOrderOwnedBy(
                                        viewModel.orderId,
                                        ownerKey
                                    )
                                ) {
                                    // The seven WxPayParams fields are copied one-to-one from
                                    // data.result, with no validation or trimming before
                                    // PayManager receives them.
                                    if (!PayManager.pay(
                                            PayType.WXPAY, wxPayParam = WxPayParams(
                                                appId = data.result?.appId ?: "",
                                                partnerId = data.result?.partnerId ?: "",
                                                prepayId = data.result?.prepayId ?: "",
                                                packageValue = data.result?.packageValue ?: "",
                                                nonceStr = data.result?.nonceStr ?: "",
                                                timeStamp = data.result?.timeStamp ?: "",
                                                sign = data.result?.sign ?: ""
                                            )
                                        )
                                    ) {
                                        viewModel.paying.value = false
                                        showShortAppText(getString2(Res.R.string.payStartFailed))
                                    }
                                } else {
                                    viewModel.paying.value = false
                                    showShortAppText(getString2(Res.R.string.defaultError))
                                }
                            }
                        }
                    } else {
                        showShortAppText(
                            networkResponseNetworkError.msg.ifEmpty {
                                getString2(Res.R.string.defaultError)
                            })
                        viewModel.paying.value = false
                    }
                } else {
                    // A stale owner gets only the paying reset, the same as the other drop
                    // branches.
                    viewModel.paying.value = false
                }
            } else {
                // msg and code start empty and are filled only once data is known to be present.
                // The catch block reads them: a failure after that point reports the server's own
                // code and message, and an earlier one reports "-1001" with network_error.
                var msg: String? = ""
                var code: String? = ""
                // Everything up to the end of the dispatch sits inside this try, so an exception
                // from any branch below, including from the dispatch itself, ends in the catch.
                try {
                    // string() reads the whole body at once, so the text is kept in strData and
                    // reused by the raw-data parse further down instead of reading the body again.
                    val strData = json.string()
                    val gson = Gson()
                    // The raw class leaves data untyped, so Gson fills it with its generic map or
                    // list form. An empty body makes fromJson return null, the next line then
                    // throws, and the catch reports "-1001".
                    val networkResponse = gson.fromJson(strData, NetWorkResponse::class.java)
                    // The server date is stored before any code check, so every parsed reply
                    // updates it, error codes included.
                    ServerDateStore.setServerDate(networkResponse.serverDate)
                    // The log line carries the request path and the server code for every parsed
                    // reply.
                    Logger.error("-----", "---tag:::" + path + "---code::::" + networkResponse.code)
                    // For code "1001", user state is reset before the owner guard, so a stale
                    // callback still performs the reset when resetUser is true.
                    if (networkResponse.code == "1001") {
                        if (resetUser) Interfaces.getUserProvider().resetState()
                        // Code and msg fall back to "" when absent, and serverDate is carried
                        // over. No data is attached, so only the message branch of the dispatch
                        // applies in practice.
                        val networkResponseReLogin = NetWorkResponse<PrePayWxResData>(
                            code = networkResponse.code ?: "",
                            msg = networkResponse.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = networkResponse.serverDate
                        )

                        // This is the guard for the "1001" path. A missing msg was turned into "",
                        // so the toast falls back to defaultError.
                        if (PendingPaymentRecovery.owner() == ownerKey) {
                            if (networkResponseReLogin.isSuccess() && networkResponseReLogin.data != null) {
                                val data = networkResponseReLogin.data!!

                                if (isNullOrBlankText(data.wxFreeResult) && data.result == null) {
                                    viewModel.paying.value = false
                                    showShortAppText(getString2(Res.R.string.defaultError))
                                } else {
                                    if (data.wxFreeResult?.trim()?.lowercase() == "free success") {
                                        viewModel.vip.value = true
                                        Interfaces.getUserProvider().payStatus = PayStatus.SUCCESS
                                    } else {
                                        viewModel.orderId = data.orderId ?: ""
                                        viewModel.setOrderCheckLocked(false)
                                        if (PendingPaymentRecovery.isOrderOwnedBy(
                                                viewModel.orderId,
                                                ownerKey
                                            )
                                        ) {
                                            if (!PayManager.pay(
                                                    PayType.WXPAY, wxPayParam = WxPayParams(
                                                        appId = data.result?.appId ?: "",
                                                        partnerId = data.result?.partnerId ?: "",
                                                        prepayId = data.result?.prepayId ?: "",
                                                        packageValue = data.result?.packageValue ?: "",
                                                        nonceStr = data.result?.nonceStr ?: "",
                                                        timeStamp = data.result?.timeStamp ?: "",
                                                        sign = data.result?.sign ?: ""
                                                    )
                                                )
                                            ) {
                                                viewModel.paying.value = false
                                                showShortAppText(getString2(Res.R.string.payStartFailed))
                                            }
                                        } else {
                                            viewModel.paying.value = false
                                            showShortAppText(getString2(Res.R.string.defaultError))
                                        }
                                    }
                                }
                            } else {
                                showShortAppText(
                                    networkResponseReLogin.msg.ifEmpty {
                                        getString2(Res.R.string.defaultError)
                                    })
                                viewModel.paying.value = false
                            }
                        } else {
                            // Here user state may already have been reset above, even though this
                            // result is otherwise dropped.
                            viewModel.paying.value = false
                        }
                    } else if ((networkResponse.code == "103" || networkResponse.code == "105")
                        && path != "api/app/v1/user/signIn"
                    ) {
                        // Codes "103" and "105" take this branch only when path is not
                        // "api/app/v1/user/signIn". That path with code "103" falls through to the
                        // general data branch instead.
                        val networkResponseToken = NetWorkResponse<PrePayWxResData>(
                            code = networkResponse.code ?: "",
                            msg = networkResponse.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = networkResponse.serverDate
                        )

                        // This is the guard for the "103"/"105" path. The message comes from the
                        // server text, or defaultError when that is empty.
                        if (PendingPaymentRecovery.owner() == ownerKey) {
                            if (networkResponseToken.isSuccess() && networkResponseToken.data != null) {
                                val data = networkResponseToken.data!!

                                if (isNullOrBlankText(data.wxFreeResult) && data.result == null) {
                                    viewModel.paying.value = false
                                    showShortAppText(getString2(Res.R.string.defaultError))
                                } else {
                                    if (data.wxFreeResult?.trim()?.lowercase() == "free success") {
                                        viewModel.vip.value = true
                                        Interfaces.getUserProvider().payStatus = PayStatus.SUCCESS
                                    } else {
                                        viewModel.orderId = data.orderId ?: ""
                                        viewModel.setOrderCheckLocked(false)
                                        if (PendingPaymentRecovery.isOrderOwnedBy(
                                                viewModel.orderId,
                                                ownerKey
                                            )
                                        ) {
                                            if (!PayManager.pay(
                                                    PayType.WXPAY, wxPayParam = WxPayParams(
                                                        appId = data.result?.appId ?: "",
                                                        partnerId = data.result?.partnerId ?: "",
                                                        prepayId = data.result?.prepayId ?: "",
                                                        packageValue = data.result?.packageValue ?: "",
                                                        nonceStr = data.result?.nonceStr ?: "",
                                                        timeStamp = data.result?.timeStamp ?: "",
                                                        sign = data.result?.sign ?: ""
                                                    )
                                                )
                                            ) {
                                                viewModel.paying.value = false
                                                showShortAppText(getString2(Res.R.string.payStartFailed))
                                            }
                                        } else {
                                            viewModel.paying.value = false
                                            showShortAppText(getString2(Res.R.string.defaultError))
                                        }
                                    }
                                }
                            } else {
                                showShortAppText(
                                    networkResponseToken.msg.ifEmpty {
                                        getString2(Res.R.string.defaultError)
                                    })
                                viewModel.paying.value = false
                            }
                        } else {
                            viewModel.paying.value = false
                        }

                        // Unlike the "1001" path, the reset here runs after dispatch, so the
                        // dispatch above still sees the user state from before the reset.
                        if (resetUser) Interfaces.getUserProvider().resetState()
                    } else if (networkResponse.code == "2007") {
                        // Guide status is cleared before the owner guard, so this happens for
                        // stale callbacks too.
                        Interfaces.getUserProvider().clearGuideStatus()
                        // The code is fixed to "2007" here rather than copied, although it equals
                        // the server value that selected this branch.
                        val networkResponse2007 = NetWorkResponse<PrePayWxResData>(
                            code = "2007",
                            msg = networkResponse.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = networkResponse.serverDate
                        )

                        // This is the guard for the "2007" path, with the same drop-or-toast
                        // outcome as the other special codes.
                        if (PendingPaymentRecovery.owner() == ownerKey) {
                            if (networkResponse2007.isSuccess() && networkResponse2007.data != null) {
                                val data = networkResponse2007.data!!

                                if (isNullOrBlankText(data.wxFreeResult) && data.result == null) {
                                    viewModel.paying.value = false
                                    showShortAppText(getString2(Res.R.string.defaultError))
                                } else {
                                    if (data.wxFreeResult?.trim()?.lowercase() == "free success") {
                                        viewModel.vip.value = true
                                        Interfaces.getUserProvider().payStatus = PayStatus.SUCCESS
                                    } else {
                                        viewModel.orderId = data.orderId ?: ""
                                        viewModel.setOrderCheckLocked(false)
                                        if (PendingPaymentRecovery.isOrderOwnedBy(
                                                viewModel.orderId,
                                                ownerKey
                                            )
                                        ) {
                                            if (!PayManager.pay(
                                                    PayType.WXPAY, wxPayParam = WxPayParams(
                                                        appId = data.result?.appId ?: "",
                                                        partnerId = data.result?.partnerId ?: "",
                                                        prepayId = data.result?.prepayId ?: "",
                                                        packageValue = data.result?.packageValue ?: "",
                                                        nonceStr = data.result?.nonceStr ?: "",
                                                        timeStamp = data.result?.timeStamp ?: "",
                                                        sign = data.result?.sign ?: ""
                                                    )
                                                )
                                            ) {
                                                viewModel.paying.value = false
                                                showShortAppText(getString2(Res.R.string.payStartFailed))
                                            }
                                        } else {
                                            viewModel.paying.value = false
                                            showShortAppText(getString2(Res.R.string.defaultError))
                                        }
                                    }
                                }
                            } else {
                                showShortAppText(
                                    networkResponse2007.msg.ifEmpty {
                                        getString2(Res.R.string.defaultError)
                                    })
                                viewModel.paying.value = false
                            }
                        } else {
                            viewModel.paying.value = false
                        }
                    } else {
                        // 徽章数据
                        if (networkResponse.extra?.type == "badge") {
                            // Medals are replaced only by a non-empty list. A null or empty badge
                            // list leaves the existing medals and kids untouched.
                            if (!networkResponse.extra!!.data.isNullOrEmpty()) {
                                // Clearing before addAll makes the server list the full set. The
                                // two steps together leave no old medals behind.
                                Interfaces.getUserProvider().medals.clear()
                                Interfaces.getUserProvider().medals.addAll(
                                    networkResponse.extra!!.data!!
                                )

                                // Kids are cleared only when a new medal list was applied, inside
                                // the same non-empty check.
                                Interfaces.getUserProvider().clearKids()
                            }
                        }

                        // Any other code with non-null data is converted to PrePayWxResData. With
                        // no data, a Success response carrying no data is dispatched at the
                        // bottom.
                        if (networkResponse.data != null) {
                            // Recorded for the catch block. If conversion fails after this point,
                            // the user sees this reply's own msg and code.
                            msg = networkResponse.msg
                            code = networkResponse.code
                            // Round-tripping the generic map through toJson and fromJson gives a
                            // typed object. If data was a primitive such as "abc", fromJson throws
                            // and the catch reports this reply's code.
                            val type: Type = object : TypeToken<PrePayWxResData>() {}.type
                            val data: PrePayWxResData = gson.fromJson<PrePayWxResData>(
                                gson.toJson(networkResponse.data),
                                type
                            )!!
                            // parseData decides only whether rawData is filled. Both branches
                            // dispatch the same typed data in the same way.
                            if (parseData) {
                                // strData is parsed a second time as a tree so that the exact
                                // "data" element can be rendered. The same text already passed the
                                // first parse, and this branch runs only when "data" was non-null.
                                val jsonData = JsonParser.parseString(strData).asJsonObject
                                // Objects and arrays are re-serialized as JSON text, primitives
                                // use their string form, and JSON null becomes "". For example, a
                                // number 12 becomes "12".
                                val dataValue: String = jsonData.get("data").run {
                                    when {
                                        isJsonObject -> Gson().toJson(asJsonObject)
                                        isJsonArray -> Gson().toJson(asJsonArray)
                                        isJsonPrimitive -> asString
                                        isJsonNull -> ""
                                        else -> ""
                                    }
                                }

                                // This shadows the outer networkResponse. A missing code falls
                                // back to "-1000", and status is set to Success whatever the code
                                // is, leaving the verdict to isSuccess().
                                val networkResponse = NetWorkResponse(
                                    code = networkResponse.code ?: "-1000",
                                    msg = networkResponse.msg ?: "",
                                    data = data,
                                    rawData = dataValue,
                                    status = NetWorkStatus.Success,
                                    serverDate = networkResponse.serverDate,
                                )

                                // This is the owner guard for the parsed-data path with rawData
                                // kept. It is the only dispatch where a real prepay result can
                                // normally reach PayManager.
                                if (PendingPaymentRecovery.owner() == ownerKey) {
                                    if (networkResponse.isSuccess() && networkResponse.data != null) {
                                        val data = networkResponse.data!!

                                        if (isNullOrBlankText(data.wxFreeResult) && data.result == null) {
                                            viewModel.paying.value = false
                                            showShortAppText(getString2(Res.R.string.defaultError))
                                        } else {
                                            if (data.wxFreeResult?.trim()?.lowercase() == "free success") {
                                                viewModel.vip.value = true
                                                Interfaces.getUserProvider().payStatus =
                                                    PayStatus.SUCCESS
                                            } else {
                                                // Here orderId comes from the typed server data, so
                                                // this is where the view model gets a real order id
                                                // for later checks.
                                                viewModel.orderId = data.orderId ?: ""
                                                viewModel.setOrderCheckLocked(false)
                                                if (PendingPaymentRecovery.isOrderOwnedBy(
                                                        viewModel.orderId,
                                                        ownerKey
                                                    )
                                                ) {
                                                    // If the server put the prepay fields under
                                                    // different JSON names, they arrive as null and are
                                                    // sent as "" through the ?: fallbacks.
                                                    if (!PayManager.pay(
                                                            PayType.WXPAY, wxPayParam = WxPayParams(
                                                                appId = data.result?.appId ?: "",
                                                                partnerId = data.result?.partnerId
                                                                    ?: "",
                                                                prepayId = data.result?.prepayId
                                                                    ?: "",
                                                                packageValue = data.result?.packageValue
                                                                    ?: "",
                                                                nonceStr = data.result?.nonceStr
                                                                    ?: "",
                                                                timeStamp = data.result?.timeStamp
                                                                    ?: "",
                                                                sign = data.result?.sign ?: ""
                                                            )
                                                        )
                                                    ) {
                                                        viewModel.paying.value = false
                                                        showShortAppText(getString2(Res.R.string.payStartFailed))
                                                    }
                                                } else {
                                                    viewModel.paying.value = false
                                                    showShortAppText(getString2(Res.R.string.defaultError))
                                                }
                                            }
                                        }
                                    } else {
                                        showShortAppText(
                                            networkResponse.msg.ifEmpty {
                                                getString2(Res.R.string.defaultError)
                                            })
                                        viewModel.paying.value = false
                                    }
                                } else {
                                    viewModel.paying.value = false
                                }
                            } else {
                                // This is the same typed response as above without rawData, used
                                // when parseData is false.
                                val networkResponsePayWx = NetWorkResponse(
                                    code = networkResponse.code ?: "-1000",
                                    msg = networkResponse.msg ?: "",
                                    data = data,
                                    status = NetWorkStatus.Success,
                                    serverDate = networkResponse.serverDate,
                                )

                                // The owner guard for this branch behaves identically to the
                                // rawData branch. Only the kept raw text differs.
                                if (PendingPaymentRecovery.owner() == ownerKey) {
                                    if (networkResponsePayWx.isSuccess() && networkResponsePayWx.data != null) {
                                        val data = networkResponsePayWx.data!!

                                        if (isNullOrBlankText(data.wxFreeResult) && data.result == null) {
                                            viewModel.paying.value = false
                                            showShortAppText(getString2(Res.R.string.defaultError))
                                        } else {
                                            if (data.wxFreeResult?.trim()?.lowercase() == "free success") {
                                                viewModel.vip.value = true
                                                Interfaces.getUserProvider().payStatus =
                                                    PayStatus.SUCCESS
                                            } else {
                                                viewModel.orderId = data.orderId ?: ""
                                                viewModel.setOrderCheckLocked(false)
                                                if (PendingPaymentRecovery.isOrderOwnedBy(
                                                        viewModel.orderId,
                                                        ownerKey
                                                    )
                                                ) {
                                                    if (!PayManager.pay(
                                                            PayType.WXPAY, wxPayParam = WxPayParams(
                                                                appId = data.result?.appId ?: "",
                                                                partnerId = data.result?.partnerId
                                                                    ?: "",
                                                                prepayId = data.result?.prepayId
                                                                    ?: "",
                                                                packageValue = data.result?.packageValue
                                                                    ?: "",
                                                                nonceStr = data.result?.nonceStr
                                                                    ?: "",
                                                                timeStamp = data.result?.timeStamp
                                                                    ?: "",
                                                                sign = data.result?.sign ?: ""
                                                            )
                                                        )
                                                    ) {
                                                        viewModel.paying.value = false
                                                        showShortAppText(getString2(Res.R.string.payStartFailed))
                                                    }
                                                } else {
                                                    viewModel.paying.value = false
                                                    showShortAppText(getString2(Res.R.string.defaultError))
                                                }
                                            }
                                        }
                                    } else {
                                        showShortAppText(
                                            networkResponsePayWx.msg.ifEmpty {
                                                getString2(Res.R.string.defaultError)
                                            })
                                        viewModel.paying.value = false
                                    }
                                } else {
                                    viewModel.paying.value = false
                                }
                            }
                        } else {
                            // The reply had no data, so a Success response without data is built
                            // and the dispatch ends in the message branch, showing the server's
                            // msg or defaultError.
                            val networkResponseSuccess = NetWorkResponse<PrePayWxResData>(
                                code = networkResponse.code ?: "-1000",
                                msg = networkResponse.msg ?: "",
                                status = NetWorkStatus.Success,
                                serverDate = networkResponse.serverDate,
                            )

                            // The owner guard for a data-less reply, so a stale owner only clears
                            // paying here too.
                            if (PendingPaymentRecovery.owner() == ownerKey) {
                                if (networkResponseSuccess.isSuccess() && networkResponseSuccess.data != null) {
                                    val data = networkResponseSuccess.data!!

                                    if (isNullOrBlankText(data.wxFreeResult) && data.result == null) {
                                        viewModel.paying.value = false
                                        showShortAppText(getString2(Res.R.string.defaultError))
                                    } else {
                                        if (data.wxFreeResult?.trim()?.lowercase() == "free success") {
                                            viewModel.vip.value = true
                                            Interfaces.getUserProvider().payStatus =
                                                PayStatus.SUCCESS
                                        } else {
                                            viewModel.orderId = data.orderId ?: ""
                                            viewModel.setOrderCheckLocked(false)
                                            if (PendingPaymentRecovery.isOrderOwnedBy(
                                                    viewModel.orderId,
                                                    ownerKey
                                                )
                                            ) {
                                                if (!PayManager.pay(
                                                        PayType.WXPAY, wxPayParam = WxPayParams(
                                                            appId = data.result?.appId ?: "",
                                                            partnerId = data.result?.partnerId
                                                                ?: "",
                                                            prepayId = data.result?.prepayId
                                                                ?: "",
                                                            packageValue = data.result?.packageValue
                                                                ?: "",
                                                            nonceStr = data.result?.nonceStr ?: "",
                                                            timeStamp = data.result?.timeStamp
                                                                ?: "",
                                                            sign = data.result?.sign ?: ""
                                                        )
                                                    )
                                                ) {
                                                    viewModel.paying.value = false
                                                    showShortAppText(getString2(Res.R.string.payStartFailed))
                                                }
                                            } else {
                                                viewModel.paying.value = false
                                                showShortAppText(getString2(Res.R.string.defaultError))
                                            }
                                        }
                                    }
                                } else {
                                    showShortAppText(
                                        networkResponseSuccess.msg.ifEmpty {
                                            getString2(Res.R.string.defaultError)
                                        })
                                    viewModel.paying.value = false
                                }
                            } else {
                                viewModel.paying.value = false
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Only the exception message is logged, under the "RetrofitUtil" tag, with ""
                    // when the exception has none.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // Fallbacks apply to null or empty values. Before the data branch set them,
                    // the result is "-1001" with network_error. After it, the server's code and
                    // msg are kept.
                    val networkResponse = NetWorkResponse<PrePayWxResData>(
                        code = if (code.isNullOrEmpty()) "-1001" else code,
                        msg = if (msg.isNullOrEmpty()) getString2(R.string.network_error) else msg,
                        status = NetWorkStatus.Failure
                    )

                    // The owner guard also covers the exception path, so even a parse failure
                    // stays silent for a stale owner apart from clearing paying.
                    if (PendingPaymentRecovery.owner() == ownerKey) {
                        if (networkResponse.isSuccess() && networkResponse.data != null) {
                            val data = networkResponse.data!!

                            if (isNullOrBlankText(data.wxFreeResult) && data.result == null) {
                                viewModel.paying.value = false
                                showShortAppText(getString2(Res.R.string.defaultError))
                            } else {
                                if (data.wxFreeResult?.trim()?.lowercase() == "free success") {
                                    viewModel.vip.value = true
                                    Interfaces.getUserProvider().payStatus = PayStatus.SUCCESS
                                } else {
                                    viewModel.orderId = data.orderId ?: ""
                                    viewModel.setOrderCheckLocked(false)
                                    if (PendingPaymentRecovery.isOrderOwnedBy(
                                            viewModel.orderId,
                                            ownerKey
                                        )
                                    ) {
                                        if (!PayManager.pay(
                                                PayType.WXPAY, wxPayParam = WxPayParams(
                                                    appId = data.result?.appId ?: "",
                                                    partnerId = data.result?.partnerId ?: "",
                                                    prepayId = data.result?.prepayId ?: "",
                                                    packageValue = data.result?.packageValue ?: "",
                                                    nonceStr = data.result?.nonceStr ?: "",
                                                    timeStamp = data.result?.timeStamp ?: "",
                                                    sign = data.result?.sign ?: ""
                                                )
                                            )
                                        ) {
                                            viewModel.paying.value = false
                                            showShortAppText(getString2(Res.R.string.payStartFailed))
                                        }
                                    } else {
                                        viewModel.paying.value = false
                                        showShortAppText(getString2(Res.R.string.defaultError))
                                    }
                                }
                            }
                        } else {
                            showShortAppText(
                                networkResponse.msg.ifEmpty {
                                    getString2(Res.R.string.defaultError)
                                })
                            viewModel.paying.value = false
                        }
                    } else {
                        viewModel.paying.value = false
                    }
                }
            }
        } else {

            // The code is the numeric HTTP status as text, so 404 gives "404". msg is the status
            // reason phrase, and "" when absent, so the toast may fall back to defaultError.
            val networkResponse =
                NetWorkResponse<PrePayWxResData>(
                    code = response.code().toString(),
                    msg = response.message() ?: "",
                    status = NetWorkStatus.Failure
                )

            // This is the owner guard for HTTP errors. No body is read on this path, and neither
            // the call map nor the server date is updated from it.
            if (PendingPaymentRecovery.owner() == ownerKey) {
                if (networkResponse.isSuccess() && networkResponse.data != null) {
                    val data = networkResponse.data!!

                    if (isNullOrBlankText(data.wxFreeResult) && data.result == null) {
                        viewModel.paying.value = false
                        showShortAppText(getString2(Res.R.string.defaultError))
                    } else {
                        if (data.wxFreeResult?.trim()?.lowercase() == "free success") {
                            viewModel.vip.value = true
                            Interfaces.getUserProvider().payStatus = PayStatus.SUCCESS
                        } else {
                            viewModel.orderId = data.orderId ?: ""
                            viewModel.setOrderCheckLocked(false)
                            if (PendingPaymentRecovery.isOrderOwnedBy(viewModel.orderId, ownerKey)) {
                                if (!PayManager.pay(
                                        PayType.WXPAY, wxPayParam = WxPayParams(
                                            appId = data.result?.appId ?: "",
                                            partnerId = data.result?.partnerId ?: "",
                                            prepayId = data.result?.prepayId ?: "",
                                            packageValue = data.result?.packageValue ?: "",
                                            nonceStr = data.result?.nonceStr ?: "",
                                            timeStamp = data.result?.timeStamp ?: "",
                                            sign = data.result?.sign ?: ""
                                        )
                                    )
                                ) {
                                    viewModel.paying.value = false
                                    showShortAppText(getString2(Res.R.string.payStartFailed))
                                }
                            } else {
                                viewModel.paying.value = false
                                showShortAppText(getString2(Res.R.string.defaultError))
                            }
                        }
                    }
                } else {
                    showShortAppText(
                        networkResponse.msg.ifEmpty {
                            getString2(Res.R.string.defaultError)
                        })
                    viewModel.paying.value = false
                }
            } else {
                // A stale owner's HTTP error ends here with paying cleared and no message.
                viewModel.paying.value = false
            }
        }
    }

}
