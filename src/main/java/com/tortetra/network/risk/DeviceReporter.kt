/*
 * Sends an encrypted device-risk report and keeps the short-lived session token that the server
 * returns, in memory only. reportIfDue decides from the stored token and the last attempt time
 * whether a report is needed. scheduleReport gates on the privacy flag and on an in-flight flag,
 * then hands runReport to a single background thread. runReport builds the payload, encrypts it
 * and posts it asynchronously. Every response branch turns into a result for handleResult, which
 * stores a TokenState only when a parsed DeviceReportData carries a non-empty session token and a
 * positive expiresIn.
 */
package com.tortetra.network.risk

import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 设备风控上报
 *
 * payload：版本号 + 会话令牌 + 时间戳 + 设备信息快照(DeviceSignals 与 WebView 信号)，
 * 加密后在后台单线程异步上报；所有失败均静默，只记录日志。
 */
object DeviceReporter {

    private const val logTag = "risk-device"
    private const val privacyCheckedKey = "is_privacy_checked"

    /** 上报接口路径 */
    private const val reportPath = "api/app/v1/risk/device/report"

    /** 上报请求超时(秒) */
    private const val timeoutSeconds = 2L

    /** 上报间隔：30分钟 */
    private val reportIntervalMs = TimeUnit.MINUTES.toMillis(30)

    /** 单线程串行执行:保证同一时刻只有一次采集与上报过程 */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        // 守护线程:不阻塞进程退出
        Thread(runnable, "risk-device-report").apply { isDaemon = true }
    }

    /**
     * True from the moment scheduleReport claims a run until the response callback or an error
     * path resets it. The network call is enqueued asynchronously, so the single-thread executor
     * alone would not stop overlapping reports; this flag does.
     */
    private val reporting = AtomicBoolean(false)

    /** 本次会话的上报令牌与过期时刻(开机时长),仅内存持有 */
    internal data class TokenState(val token: String, val expireAtMs: Long) {
        /** 令牌非空且未过期 */
        val isValid: Boolean
            get() {
                // An empty token is invalid whatever its expiry.
                if (token.isEmpty()) return false
                // Both sides are elapsedRealtime values, so the check is unaffected by wall-clock
                // changes but does not survive a reboot.
                return SystemClock.elapsedRealtime() < expireAtMs
            }
    }

    /**
     * Written by handleResult from the response callback and read from whichever thread calls
     * reportIfDue or currentTokenOrNull, hence volatile.
     */
    @Volatile
    private var token: TokenState? = null

    /**
     * 最近一次上报尝试的时刻(开机时长,仅内存),用于间隔判断
     */
    @Volatile
    private var lastAttemptMs: Long = 0L

    /**
     * 令牌存在、距上次上报尝试未满[reportIntervalMs]且令牌不会在该间隔内过期时跳过；
     * 否则调度一次上报
     */
    fun reportIfDue() {
        // Example: if a token expires 20 minutes from now, then expireAtMs - now is 20 min, which
        // is under 30 min, so tokenExpiringSoon is true and a report is scheduled even though the
        // interval has not elapsed.
        val now = SystemClock.elapsedRealtime()
        val state = token
        // While lastAttemptMs is still 0 (markAttempt never called), this is always false, so only
        // a missing or soon-expiring token triggers a report.
        val intervalElapsed = lastAttemptMs != 0L && now - lastAttemptMs >= reportIntervalMs
        val tokenExpiringSoon = state != null && state.expireAtMs - now < reportIntervalMs
        // 令牌仍可用：直接复用，跳过本次上报
        if (state != null && !intervalElapsed && !tokenExpiringSoon) return
        scheduleReport()
    }

    fun scheduleReport() {
        // Nothing is collected or sent until the stored privacy flag is true.
        if (!isPrivacyChecked()) return
        // Only the caller that flips the flag from false to true proceeds; concurrent callers
        // return without queuing a second report.
        if (!reporting.compareAndSet(false, true)) return
        try {
            executor.execute { runReport() }
        } catch (e: Exception) {
            Logger.error(logTag, "设备上报调度失败: ${e.message}")
            reporting.set(false)
        }
    }

    private fun runReport() {
        try {
            val payload = buildPayload()
            // A null result from encryption ends the run without a request and without a log line.
            val data = DeviceReportCrypto.encryptForReport(toJson(payload))
            if (data == null) {
                reporting.set(false)
                return
            }

            val reportCall: Call<ResponseBody> = RetrofitUtil.apiService.post(reportPath, mapOf("data" to data))
            // Caps the whole call, not just the connection, at timeoutSeconds.
            reportCall.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
            // Registered under the path so the call can be looked up while in flight; both
            // callbacks remove it again.
            RetrofitUtil.callMap.put(reportPath, reportCall)
            reportCall.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    RetrofitUtil.callMap?.remove(reportPath)
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body == null) {
                            val reportResult = NetWorkResponse<DeviceReportData>(
                                "-1000",
                                getString2(R.string.network_error),
                                status = NetWorkStatus.Failure
                            )
                            handleResult(reportResult.isSuccess, reportResult.code, reportResult.data)
                            reporting.set(false)
                            return
                        }
                        var code = ""
                        var msg = ""
                        try {
                            // string() consumes the body and can only be read once, so the text is
                            // kept in bodyJson for the re-parse further down.
                            val bodyJson = body.string()
                            val url = reportPath
                            val errorRiskTokenEnabled = false
                            val isPrivateDecodeEnabled = false
                            val gson = Gson()
                            // Parsed as the raw class first, so data is not yet a
                            // DeviceReportData; it is converted separately below.
                            val netWorkResponse = gson.fromJson(bodyJson, NetWorkResponse::class.java)
                            ServerDateStore.setServerDate(netWorkResponse.serverDate)
                            Logger.error("-----", "---tag:::$url---code::::${netWorkResponse.code}")
                            // Each of these codes ends the run with a Failure result and no data,
                            // so handleResult only logs and any existing token is left unchanged.
                            when {
                                netWorkResponse.code == "1001" -> {
                                    if (errorRiskTokenEnabled) {
                                        Interfaces.userProvider.onTokenInvalid()
                                    }
                                    val reportResult = NetWorkResponse<DeviceReportData>(
                                        netWorkResponse.code,
                                        netWorkResponse.msg ?: "",
                                        status = NetWorkStatus.Failure,
                                        serverDate = netWorkResponse.serverDate
                                    )
                                    handleResult(reportResult.isSuccess, reportResult.code, reportResult.data)
                                    reporting.set(false)
                                    return
                                }
                                (netWorkResponse.code == "103"
                                        || netWorkResponse.code == "105")
                                        && url != "api/app/v1/user/signIn" -> {
                                    val reportResult = NetWorkResponse<DeviceReportData>(
                                        netWorkResponse.code,
                                        netWorkResponse.msg ?: "",
                                        status = NetWorkStatus.Failure,
                                        serverDate = netWorkResponse.serverDate
                                    )
                                    handleResult(reportResult.isSuccess, reportResult.code, reportResult.data)
                                    reporting.set(false)
                                    if (errorRiskTokenEnabled) {
                                        Interfaces.userProvider.onTokenInvalid()
                                    }
                                    return
                                }
                                // The risk-blocked hook is notified before the failure result is
                                // handled.
                                netWorkResponse.code == "2007" -> {
                                    Interfaces.userProvider.onRiskBlocked()
                                    val reportResult = NetWorkResponse<DeviceReportData>(
                                        "2007",
                                        netWorkResponse.msg ?: "",
                                        status = NetWorkStatus.Failure,
                                        serverDate = netWorkResponse.serverDate
                                    )
                                    handleResult(reportResult.isSuccess, reportResult.code, reportResult.data)
                                    reporting.set(false)
                                    return
                                }
                            }
                            // A badge extra replaces the medal list contents in place (clear, then
                            // addAll) and then notifies listeners; an empty or null list leaves
                            // the current medals untouched.
                            if (netWorkResponse.extra != null && netWorkResponse.extra.type == "badge") {
                                if (!netWorkResponse.extra.data.isNullOrEmpty()) {
                                    Interfaces.userProvider.getMedalList().clear()
                                    Interfaces.userProvider.getMedalList().addAll(netWorkResponse.extra.data!!)
                                    Interfaces.userProvider.notifyMedalsChanged()
                                }
                            }
                            // A success without data still reaches handleResult, but with null
                            // data, so no token is stored.
                            if (netWorkResponse.data == null) {
                                val reportResult = NetWorkResponse<DeviceReportData>(
                                    netWorkResponse.code ?: "-1000",
                                    netWorkResponse.msg ?: "",
                                    status = NetWorkStatus.Success,
                                    serverDate = netWorkResponse.serverDate
                                )
                                handleResult(reportResult.isSuccess, reportResult.code, reportResult.data)
                                reporting.set(false)
                                return
                            } else {
                                code = netWorkResponse.code ?: ""
                                msg = netWorkResponse.msg ?: ""
                                // Serialising data back to JSON and parsing it with a TypeToken
                                // turns the loosely typed value from the first parse into a
                                // DeviceReportData.
                                val netData = gson.fromJson<DeviceReportData>(
                                    gson.toJson(netWorkResponse.data),
                                    object : TypeToken<DeviceReportData>() {}.type
                                )!!
                                if (isPrivateDecodeEnabled) {
                                    // 原样保留响应中的 data 字段文本
                                    val element = JsonParser.parseString(bodyJson).asJsonObject.get("data")
                                    val encryptData: String = when {
                                        element.isJsonObject -> Gson().toJson(element.asJsonObject)
                                        element.isJsonArray -> Gson().toJson(element.asJsonArray)
                                        element.isJsonPrimitive -> element.asString
                                        element.isJsonNull -> ""
                                        else -> ""
                                    }
                                    val reportResult = NetWorkResponse<DeviceReportData>(
                                        netWorkResponse.code ?: "-1000",
                                        netWorkResponse.msg ?: "",
                                        netData,
                                        stringData = encryptData,
                                        status = NetWorkStatus.Success,
                                        serverDate = netWorkResponse.serverDate
                                    )
                                    handleResult(reportResult.isSuccess, reportResult.code, reportResult.data)
                                } else {
                                    val reportResult = NetWorkResponse<DeviceReportData>(
                                        netWorkResponse.code ?: "-1000",
                                        netWorkResponse.msg ?: "",
                                        netData,
                                        status = NetWorkStatus.Success,
                                        serverDate = netWorkResponse.serverDate
                                    )
                                    handleResult(reportResult.isSuccess, reportResult.code, reportResult.data)
                                }
                                reporting.set(false)
                                return
                            }
                        } catch (e: Exception) {
                            Logger.error(
                                "RetrofitUtil",
                                (e.message ?: "")
                            )
                            // code and msg keep the values set above when the exception happens
                            // after they were assigned (for example, when the DeviceReportData
                            // conversion fails). Only if they are still empty do they fall back to
                            // "-1001" and the network error text.
                            if (code.isEmpty()) {
                                code = "-1001"
                            }
                            if (msg.isEmpty()) {
                                msg = getString2(R.string.network_error)
                            }
                            val reportResult = NetWorkResponse<DeviceReportData>(code, msg, status = NetWorkStatus.Failure)
                            handleResult(reportResult.isSuccess, reportResult.code, reportResult.data)
                        }
                    } else {
                        // A non-2xx status is reported with the HTTP status number as the code,
                        // for example "500".
                        val reportResult = NetWorkResponse<DeviceReportData>(
                            "${response.code()}",
                            response.message() ?: "",
                            status = NetWorkStatus.Failure
                        )
                        handleResult(reportResult.isSuccess, reportResult.code, reportResult.data)
                    }
                    reporting.set(false)
                }

                // Transport failures, including the two-second timeout, end here with code
                // "-1000".
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    RetrofitUtil.callMap?.remove(reportPath)
                    val reportResult = NetWorkResponse<DeviceReportData>(
                        "-1000",
                        getString2(R.string.network_error),
                        status = NetWorkStatus.Failure
                    )
                    handleResult(reportResult.isSuccess, reportResult.code, reportResult.data)
                    reporting.set(false)
                }
            })
        } catch (t: Throwable) {
            Logger.error(logTag, "设备上报发起失败: ${t.message}")
            reporting.set(false)
        }
    }

    /** 拼装上报报文 */
    private fun buildPayload(): Map<String, Any?> {
        // When no valid token is held, an empty string is sent rather than omitting the key.
        return mapOf(
            "v" to 20261108,
            "token" to (currentTokenOrNull() ?: ""),
            "ts" to System.currentTimeMillis(),
            "snapshot" to collectSnapshot()
        )
    }

    private fun toJson(payload: Map<String, Any?>): String {
        return Gson().toJson(payload)
    }

    /** 全量设备信息,有 WebView 信号时一并放入 */
    private fun collectSnapshot(): Map<String, Any?> {
        val base = DeviceSignals.collectAll()
        // Without stored WebView signals, the snapshot is just the device signals, with no webview
        // key.
        val webview = WebViewSignalReceiver.loadStored() ?: return base
        // Map plus returns a new map, and a webview key already present in base would be replaced.
        return base + ("webview" to webview)
    }

    /** 当前有效令牌;过期/不存在返回null */
    internal fun currentTokenOrNull(): String? {
        // Read once into a local so the null check and validity check use the same snapshot of the
        // volatile field.
        val state = token
        if (state != null && state.isValid) {
            return state.token
        }
        return null
    }

    /** 隐私合规是否已确认;读取异常时视为未确认 */
    private fun isPrivacyChecked(): Boolean {
        return try {
            // A missing key reads as false, so reporting stays off until the flag is explicitly
            // written.
            SharedPrefUtils.getBoolean(privacyCheckedKey, false)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 记录一次上报尝试：写入当前开机时长，用于上报的间隔判断
     */
    fun markAttempt() {
        // Uses the same boot-relative clock as reportIfDue; until this is called, the interval
        // condition there never fires.
        lastAttemptMs = SystemClock.elapsedRealtime()
    }

    /**
     * 上报接口回调：成功且带有效令牌与有效期时写入内存令牌；否则只记录日志
     */
    private fun handleResult(success: Boolean, code: String?, data: DeviceReportData?) {
        // Only the branches that parsed a DeviceReportData pass non-null data, so only they can
        // produce a token.
        val sessionToken = data?.sessionToken ?: ""
        val scanId = data?.expiresIn ?: 0L
        if (success &&
            sessionToken.isNotEmpty() &&
            scanId > 0
        ) {
            // expiresIn is in seconds. For example, with expiresIn 3600 and elapsedRealtime
            // 1,000,000, expireAtMs becomes 4,600,000.
            token = TokenState(
                sessionToken,
                SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(scanId)
            )
            return
        }
        Logger.error(logTag, "设备上报无有效令牌: code=$code")
    }

}
