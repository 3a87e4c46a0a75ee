// Stand-in for com.umeng.message.UmengNotifyClick of the UMeng push SDK: the served
// com.umeng.umsdk:push (6.0.1) has no such class. It reads the message body that a vendor-channel
// notification click carries (extra AgooConstants.MESSAGE_BODY) and hands it to onMessage.
package com.umeng.message

import android.app.Activity
import android.content.Intent
import com.umeng.message.entity.UMessage
import org.android.agoo.common.AgooConstants
import org.json.JSONException
import org.json.JSONObject

abstract class UmengNotifyClick {

    abstract fun onMessage(msg: UMessage)

    fun onCreate(activity: Activity, intent: Intent?) = handle(intent)

    fun onNewIntent(intent: Intent?) = handle(intent)

    private fun handle(intent: Intent?) {
        val body = intent?.getStringExtra(AgooConstants.MESSAGE_BODY)
        if (body.isNullOrEmpty()) return
        try {
            onMessage(UMessage(JSONObject(body)))
        } catch (e: JSONException) {
            // A body that is not a message is ignored.
        }
    }
}
