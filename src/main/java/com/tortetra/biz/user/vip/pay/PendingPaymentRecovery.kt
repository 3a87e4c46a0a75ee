/*
 * Keeps one pending payment order per user in private SharedPreferences and, when the app returns
 * to the foreground or a payment callback arrives, polls the server until that order is settled.
 * PendingPaymentStore reads and writes through readPref and writePref; remember feeds it, and
 * findPendingOrder and isOrderOwnedBy read from it. onForegroundOrCallback captures the current
 * owner and order, then runs up to MAX_ATTEMPTS rounds of PaymentReconciler on the main thread.
 * Each round uses query as its server check, with a timeout per request. Rounds stop early once
 * reconciliation completes, the user changes or the stored order changes, and cancelRecovery ends
 * them from outside.
 */
package com.tortetra.biz.user.vip.pay

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.drarevik.payment.recovery.PaymentReconciler
import com.drarevik.payment.recovery.PendingPaymentStore
import com.tortetra.common.extension.appContext
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object PendingPaymentRecovery {
    /**
     * Upper bound on reconcile rounds per launch; with RETRY_DELAY_MS this spaces the rounds about
     * one second apart.
     */
    private const val MAX_ATTEMPTS = 10
    private const val RETRY_DELAY_MS = 1000L
    /**
     * Each server check that takes longer than this is cancelled, and the round sees it as not
     * settled.
     */
    private const val ENDPOINT_TIMEOUT_MS = 10_000L
    /**
     * SupervisorJob keeps the scope usable after a launched job fails, and Main.immediate starts
     * the job at once when launch is called from the main thread.
     */
    private val recoveryScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the single recovery run; onForegroundOrCallback checks it so that at most one run is
     * active, and cancelRecovery clears it.
     */
    private var recoveryJob: Job? = null

    /**
     * Lazy, so appContext is not touched until the store first reads or writes.
     */
    private val prefsLazy = lazy { createPrefs() }

    private val storeLazy = lazy { createStore() }

    private val prefs: SharedPreferences
        get() = prefsLazy.value

    private val store: PendingPaymentStore
        get() = storeLazy.value

    private fun createPrefs(): SharedPreferences =
        appContext.getSharedPreferences("pending-payment", Context.MODE_PRIVATE)

    private fun createStore(): PendingPaymentStore =
        PendingPaymentStore(
            ::readPref,
            ::writePref
        )

    private fun readPref(key: String): String? = prefs.getString(key, null)

    /**
     * A null value removes the key rather than storing null. commit writes synchronously, and its
     * boolean result is passed back to the store.
     */
    private fun writePref(key: String, value: String?): Boolean {
        val editor = prefs.edit()
        if (value == null) {
            editor.remove(key)
        } else {
            editor.putString(key, value)
        }
        return editor.commit()
    }

    /**
     * Returns an empty string when there is no user info, which onForegroundOrCallback treats as
     * "no one to recover for".
     */
    fun owner(): String = Interfaces.getUserProvider().getUserInfo()?.userId.orEmpty()

    fun remember(owner: String, order: String) {
        store.save(owner, order)
    }

    fun findPendingOrder(): String? = store.pendingOrder(owner())

    /**
     * With the default argument the owner comparison is always true, so only the store decides.
     * With an explicit owner, e.g. "u1" while "u2" is signed in, the result is false before the
     * store is asked.
     */
    fun isOrderOwnedBy(order: String, expectedOwner: String = owner()): Boolean =
        expectedOwner == owner() && store.isPending(expectedOwner, order)

    /**
     * Safe to call repeatedly: a running job, a blank owner or no stored order each make it return
     * without launching.
     */
    fun onForegroundOrCallback() {
        if (recoveryJob?.isActive == true) return
        val expectedOwner = owner().takeIf { it.isNotBlank() } ?: return
        val order = store.pendingOrder(expectedOwner) ?: return
        recoveryJob = recoveryScope.launch {
            repeat(MAX_ATTEMPTS) {
                // Stops if another user signed in between rounds, so one user's order is never
                // reconciled under another account.
                if (owner() != expectedOwner) return@launch
                // A new reconciler is built for each round. It is given the store, the live owner
                // getter, the timed server check and the login check.
                val completed = PaymentReconciler(
                    store,
                    ::owner,
                    { withTimeoutOrNull(ENDPOINT_TIMEOUT_MS) { query(it) } == true },
                    { Interfaces.getUserProvider().checkLogin() }
                ).reconcile()
                if (completed) return@launch
                // Stops if the user changed or the stored order for this owner is no longer the
                // one captured at launch, e.g. it was cleared or replaced by a newer order.
                if (owner() != expectedOwner || store.pendingOrder(expectedOwner) != order) return@launch
                delay(RETRY_DELAY_MS)
            }
        }
    }

    /**
     * Cancelling the job also cancels any in-flight query through its cancellation handler.
     * Clearing the field lets the next onForegroundOrCallback launch a fresh run.
     */
    fun cancelRecovery() {
        recoveryJob?.cancel()
        recoveryJob = null
    }

    /**
     * 查询订单是否到账
     *
     * @param order 订单ID
     */
    private suspend fun query(order: String): Boolean = suspendCancellableCoroutine { cont ->
        val tag = "api/app/v1/pay/query"
        val params = mapOf("orderId" to order)
        // Fixed to true here, so both session-expiry branches below always call resetState.
        val autoSignOutAndResetNavigation = true
        val call = RetrofitUtil.apiService.postBody(tag, params)
        // Registers the call under its endpoint tag and replaces any earlier call stored under the
        // same tag.
        RetrofitUtil.callMap[tag] = call
        // Timeout or cancelRecovery stops the request and drops it from the call map.
        cont.invokeOnCancellation {
            call.cancel()
            // Identity check, so a newer call registered later under the same tag is not removed.
            if (RetrofitUtil.callMap != null && RetrofitUtil.callMap[tag] === call) {
                RetrofitUtil.callMap.remove(tag)
            }
        }
        // Every branch below resumes with the same test: the built response must report success
        // and carry data equal to true.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (RetrofitUtil.callMap != null) {
                    RetrofitUtil.callMap.remove(tag)
                }
                val netWork = NetWorkResponse<Boolean>(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                // Each resume is guarded by isActive, so a callback arriving after a timeout or
                // cancellation does not resume the coroutine a second time.
                if (cont.isActive) {
                    cont.resume(netWork.isSuccess() && netWork.data == true)
                }
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (RetrofitUtil.callMap != null) {
                    RetrofitUtil.callMap.remove(tag)
                }

                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        var code = ""
                        var desc = ""
                        try {
                            val temp = body.string()
                            val json = Gson()
                            val result = json.fromJson(temp, NetWorkResponse::class.java)
                            // Runs on every parsed body, before any code checks, so error
                            // responses still update the stored server date.
                            ServerDateStore.setServerDate(result.serverDate)
                            Logger.error("-----","---tag:::$tag---code::::${result.code}")
                            // Session code: user state is reset before resuming. The 103/105
                            // branch below resumes first and resets afterwards.
                            if (result.code == "1001") {
                                if (autoSignOutAndResetNavigation) {
                                    Interfaces.getUserProvider().resetState()
                                }
                                val netWorkResponse = NetWorkResponse<Boolean>(
                                    code = result.code.toString(),
                                    msg =result.msg ?: "",
                                    status = NetWorkStatus.Failure,
                                    serverDate = result.serverDate
                                )
                                if (cont.isActive) {
                                    cont.resume(netWorkResponse.isSuccess() && netWorkResponse.data == true)
                                }
                                return
                            }
                            // This request always uses the pay query tag, so only the code decides
                            // this branch.
                            if ((result.code == "103" || result.code == "105") && tag != "api/app/v1/user/signIn") {
                                val netWorkResponse = NetWorkResponse<Boolean>(
                                    code = result.code,
                                    msg = result.msg ?: "",
                                    status = NetWorkStatus.Failure,
                                    serverDate = result.serverDate
                                )
                                if (cont.isActive) {
                                    cont.resume(netWorkResponse.isSuccess() && netWorkResponse.data == true)
                                }
                                if (autoSignOutAndResetNavigation) {
                                    Interfaces.getUserProvider().resetState()
                                }
                                return
                            }
                            // Clears the guide status and resumes with a failure status.
                            if (result.code == "2007") {
                                Interfaces.getUserProvider().clearGuideStatus()
                                val netWorkResponse = NetWorkResponse<Boolean>(
                                    code = "2007",
                                    msg = result.msg ?: "",
                                    status = NetWorkStatus.Failure,
                                    serverDate = result.serverDate
                                )
                                if (cont.isActive) {
                                    cont.resume(netWorkResponse.isSuccess() && netWorkResponse.data == true)
                                }
                                return
                            }
                            // 全局处理徽章
                            result.extra?.let { extra ->
                                if (extra.type == "badge" && !extra.data.isNullOrEmpty()) {
                                    Interfaces.getUserProvider().medals.run {
                                        clear()
                                        addAll(extra.data!!)
                                    }
                                    Interfaces.getUserProvider().clearKids()
                                }
                            }
                            if (result.data != null) {
                                // code and desc are set before the data conversion, so if that
                                // conversion throws, the catch block reports the server's code and
                                // message instead of "-1001".
                                code = result.code.orEmpty()
                                desc = result.msg.orEmpty()
                                val type = object : TypeToken<Boolean>() {}.type
                                // Round-trips data through JSON to read it as a Boolean, e.g. a
                                // JSON true becomes true.
                                val temp1 = json.fromJson<Boolean>(json.toJson(result.data), type)!!
                                val dataJsonStr = if (false) {
                                    val data = JsonParser.parseString(temp).asJsonObject.get("data")
                                    val content = when {
                                        data.isJsonObject -> {
                                            Gson().toJson(data.asJsonObject)
                                        }
                                        data.isJsonArray -> {
                                            Gson().toJson(data.asJsonArray)
                                        }
                                        data.isJsonPrimitive -> {
                                            data.asString
                                        }
                                        data.isJsonNull -> {
                                            ""
                                        }
                                        else -> ""
                                    }
                                    content
                                } else {
                                    null
                                }
                                val netWorkResponse = NetWorkResponse<Boolean>(
                                    code = result.code ?: "-1000",
                                    msg = result.msg.orEmpty(),
                                    data = temp1,
                                    rawData = dataJsonStr,
                                    status = NetWorkStatus.Success,
                                    serverDate = result.serverDate
                                )
                                if (cont.isActive) {
                                    cont.resume(netWorkResponse.isSuccess() && netWorkResponse.data == true)
                                }
                            } else {
                                val netWorkResponse = NetWorkResponse<Boolean>(
                                    code = result.code ?: "-1000",
                                    msg = result.msg.orEmpty(),
                                    status = NetWorkStatus.Success,
                                    serverDate = result.serverDate
                                )
                                if (cont.isActive) {
                                    cont.resume(netWorkResponse.isSuccess() && netWorkResponse.data == true)
                                }
                            }
                        } catch (e: Exception) {
                            // Covers failures in reading the body, parsing and conversion. Each of
                            // these resumes with a failure status, so the round does not count the
                            // order as settled.
                            Logger.error("RetrofitUtil", e.message ?: "")
                            val netWorkResponse = NetWorkResponse<Boolean>(
                                code = code.takeIf { it.isNotEmpty() } ?: "-1001",
                                msg = desc.takeIf { it.isNotEmpty() } ?: getString2(R.string.network_error),
                                status = NetWorkStatus.Failure
                            )
                            if (cont.isActive) {
                                cont.resume(netWorkResponse.isSuccess() && netWorkResponse.data == true)
                            }
                        }
                    } else {
                        val netWorkResponse = NetWorkResponse<Boolean>(
                            code = "-1000",
                            msg = getString2(R.string.network_error),
                            status = NetWorkStatus.Failure
                        )
                        if (cont.isActive) {
                            cont.resume(netWorkResponse.isSuccess() && netWorkResponse.data == true)
                        }
                    }
                } else {
                    // Non-2xx HTTP responses carry the HTTP status code as the response code, e.g.
                    // "500", and the reason phrase as the message.
                    val netWorkResponse = NetWorkResponse<Boolean>(
                        code = "${response.code()}",
                        msg = response.message().orEmpty(),
                        status = NetWorkStatus.Failure
                    )
                    if (cont.isActive) {
                        cont.resume(netWorkResponse.isSuccess() && netWorkResponse.data == true)
                    }
                }
            }
        })
    }
}
