/*
 * Receives WeChat payment callbacks. Each incoming intent goes to the WeChat API held by
 * PayManager, with this activity as the event handler. A pay-type response is mapped to a
 * PayStatus and reported to the user provider. The activity closes after every callback.
 */
package com.tortetra.shengma.wxapi

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.drarevik.payment.PayManager
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.PayStatus
import com.tortetra.common.util.Logger
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler {
    val logTag = "WXPayEntryActivity"

    /**
     * The WeChat API is set up again before use. If it is still null, nothing is dispatched and
     * the activity only closes.
     */
    fun handleCallbackIntent(callback: Intent) {
        try {
            PayManager.run {
                initWxPay(applicationContext)
                wxApi?.handleIntent(callback, this@WXPayEntryActivity)
            }
        } catch (error: Exception) {
            Logger.error(logTag, "WeChat callback could not be handled")
        } finally {
            // The finally block closes the activity even when handling throws or no callback
            // arrives. The isFinishing check skips a second finish when a callback has already
            // called it.
            if (!isFinishing) finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleCallbackIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent keeps the activity's intent in step with the callback being
        // handled.
        setIntent(intent)
        handleCallbackIntent(intent)
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        Logger.info(logTag, "WeChat callback received")
        finish()
        // finish only schedules closing, so the status is still reported below. Non-pay responses
        // report nothing.
        if (resp == null || resp.type != ConstantsAPI.COMMAND_PAY_BY_WX) return
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                Interfaces.getUserProvider().notifyPayStatus(PayStatus.SUCCESS)
            }

            BaseResp.ErrCode.ERR_USER_CANCEL,
            -4 -> {
                Interfaces.getUserProvider().notifyPayStatus(PayStatus.CANCEL)
            }

            else -> {
                Interfaces.getUserProvider().notifyPayStatus(PayStatus.FAIL)
            }
        }
    }
}
