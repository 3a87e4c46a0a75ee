/*
 * Starts payments through Alipay or WeChat and records each outcome as the user provider's pay
 * status. pay picks a path by PayType. The Alipay path checks its inputs, sets PAYING and runs the
 * blocking payV2 call on a new thread, then posts the result map to the main looper, where it
 * becomes SUCCESS, CANCEL or FAIL. The WeChat path needs initWxPay to have created wxApi; it only
 * sends the request and sets PAYING, and the final WeChat result is not recorded here. wxApi and
 * appContext are shared state, and initWxPay and release are synchronized on the object.
 */
package com.drarevik.payment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.alipay.sdk.app.AlipayApi
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.drarevik.payment.model.PayType
import com.drarevik.payment.model.WxPayParams
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.PayStatus
import com.tortetra.common.util.Logger
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object PayManager {
    const val wxAppId = "YOUR_WX_APP_ID"

    var wxApi: IWXAPI? = null
    /**
     * Non-null only while wxPayReceiver is registered: initWxPay checks it so the receiver is
     * registered once, and release unregisters through it.
     */
    private var appContext: Context? = null
    /**
     * Carries Alipay results from the worker thread to the main looper, so status updates never
     * run on the worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val wxPayReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Registers the app ID again on this broadcast; nothing happens if wxApi has not been
            // created yet.
            if (intent.action == "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP") {
                wxApi?.registerApp(wxAppId)
            }
        }
    }

    /**
     * Called only from the thread started by startAlipay. An exception from payV2 is posted as
     * FAIL, and any returned map goes to handleAlipayResult.
     */
    private fun runAlipayTask(activity: Activity, orderInfo: String) {
        val result = try {
            PayTask(activity).payV2(orderInfo, true)
        } catch (e: Exception) {
            Logger.error("aliPay", "launch Alipay failed: ${e.message}")
            mainHandler.post { reportPayFailure() }
            return
        }
        mainHandler.post { handleAlipayResult(result) }
    }

    fun reportPayFailure() {
       Interfaces.getUserProvider().setPayStatus(PayStatus.FAIL)
    }

    fun handleAlipayResult(result: Map<String, String>) {
        // Example: a resultStatus of "9000" gives SUCCESS and "6001" gives CANCEL; any other
        // value, or no resultStatus key at all (null), gives FAIL.
        when (result["resultStatus"]) {
            "9000" -> {
               Interfaces.getUserProvider().setPayStatus(PayStatus.SUCCESS)
                Logger.info("aliPay", "支付成功")
            }

            "6001" -> {
               Interfaces.getUserProvider().setPayStatus(PayStatus.CANCEL)
                Logger.info("aliPay", "支付取消")
            }

            else -> {
               Interfaces.getUserProvider().setPayStatus(PayStatus.FAIL)
                Logger.info("aliPay", "支付失败")
            }
        }
        val gson = Gson()
        val json = gson.toJson(result)
        Logger.info("aliPay", "------result::$json")
    }

    fun startAlipay(activity: Activity, orderInfo: String?): Boolean {
        // These cases return false and leave the pay status unchanged.
        if (orderInfo.isNullOrBlank() || activity.isFinishing || activity.isDestroyed) {
            return false
        }
        return try {
            Thread { runAlipayTask(activity, orderInfo) }.start()
           // When called on the main thread, the posted result runs only after this method
           // returns, so this PAYING is later replaced by the final status.
           Interfaces.getUserProvider().setPayStatus(PayStatus.PAYING)
            true
        } catch (e: Exception) {
            Logger.error("aliPay", "start Alipay task failed: ${e.message}")
            false
        }
    }

    fun registerAlipay(context: Context) {
        AlipayApi.registerApp(context, "YOUR_ALIPAY_APP_ID")
    }


    @Synchronized
    fun initWxPay(context: Context) {

        val applicationContext = context.applicationContext
        // wxApi is created only once, but registerApp runs on every call.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(applicationContext, wxAppId, true)
        }
        wxApi?.registerApp(wxAppId)
        Logger.info("initWxPayApi", "-----------wxApi::${wxApi}")

        // Only senders holding the MM_MESSAGE permission can deliver to this exported receiver.
        if (appContext == null) {
            ContextCompat.registerReceiver(
                applicationContext,
                wxPayReceiver,
                IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"),
                "com.tencent.mm.permission.MM_MESSAGE",
                null,
                ContextCompat.RECEIVER_EXPORTED
            )
            appContext = applicationContext
        }
    }

    fun isWxPayAvailable(): Boolean {
        val api = wxApi ?: return false
        return try {
            api.isWXAppInstalled
        } catch (e: Exception) {
            Logger.error("isWxPayAvailable", "check WeChat availability failed: ${e.message}")
            false
        }
    }

    fun pay(
        payType: PayType,
        activity: Activity? = null,
        wxPayParam: WxPayParams? = null,
        aliPayParam: String? = null,
        orderInfo: String? = null
    ): Boolean {
        // WXPAY returns false when wxPayParam is null. ALIPAY returns false without an activity
        // and prefers aliPayParam over orderInfo.
        return when (payType) {
            PayType.WXPAY -> {
                var gson = Gson()
                var wxPayParamStr = gson.toJson(wxPayParam)
                Logger.info("pay", "-----------wxPayParam::${wxPayParamStr}")
                wxPayParam?.let { payWithWeChat(it) } ?: false
            }

            PayType.ALIPAY -> activity?.let { startAlipay(it, aliPayParam ?: orderInfo) } ?: false
        }
    }

    @Synchronized
    fun release(context: Context) {
        // Clearing both fields lets a later initWxPay create a new api and register the receiver
        // again.
        wxApi?.unregisterApp()
        appContext?.unregisterReceiver(wxPayReceiver)
        appContext = null
        wxApi = null
    }

    private fun payWithWeChat(req: WxPayParams): Boolean {
        val api = wxApi ?: return false
        // Returns false when WeChat is not installed or when the install check throws.
        if (!isWxPayAvailable()) return false

        val payReq = PayReq().apply {
            appId = req.appId
            partnerId = req.partnerId
            prepayId = req.prepayId
            packageValue = req.packageValue
            nonceStr = req.nonceStr
            timeStamp = req.timeStamp
            sign = req.sign
        }

        return try {
            val sent = api.sendReq(payReq)
            // PAYING is set only when sendReq reports that the request was sent; a rejected
            // request is logged and returns false.
            if (sent) {
               Interfaces.getUserProvider().setPayStatus(PayStatus.PAYING)
            } else {
                Logger.error("wxPay", "WeChat rejected the pay request")
            }
            sent
        } catch (e: Exception) {
            Logger.error("wxPay", "launch WeChat pay failed: ${e.message}")
            false
        }
    }
}
